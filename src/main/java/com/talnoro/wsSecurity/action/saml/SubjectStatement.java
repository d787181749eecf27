/*
 * Base for SAML statements that carry a subject: an optional name identifier, a list of
 * confirmation methods, one optional confirmation-data element and an optional keystore name with
 * alias. initFromXML and toXML map these fields to and from a SAMLSubject JDOM element, converting
 * the confirmation data between JDOM and the W3C DOM element it is held as. saveState and
 * restoreState map the same fields to a Config, with the name identifier and each method as child
 * configs. Confirmation methods are stored by enum constant name, such as BEARER, not by their URN
 * value.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.DOMBuilder;
import org.jdom2.output.DOMOutputter;
import org.w3c.dom.Element;

public abstract class SubjectStatement extends Statement {
    
    /**
     * getValue gives the SAML URN, but serialisation in this class uses name() instead.
     */
    public static enum ConfirmationMethod {
        ARTIFACT("urn:oasis:names:tc:SAML:1.0:cm:artifact"),
        BEARER("urn:oasis:names:tc:SAML:1.0:cm:bearer"),
        HOLDER_OF_KEY("urn:oasis:names:tc:SAML:1.0:cm:holder-of-key"),
        SENDER_VOUCHES("urn:oasis:names:tc:SAML:1.0:cm:sender-vouches");
        
        private final String value;
        
        private ConfirmationMethod(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }

    private NameIdentifier nameIdentifier;
    
    private Collection<ConfirmationMethod> confirmationMethods;
    
    /**
     * Held as a W3C DOM element, unlike the JDOM elements used for serialisation, so toXML and
     * initFromXML both convert it.
     */
    private Element confirmationData;
    
    /**
     * @return Additional confirmation data as any non-SAML element.
     */
    public Element getConfirmationData() {
        return confirmationData;
    }
    
    /**
     * @param confirmationData Additional confirmation data as any non-SAML element.
     */
    public void setConfirmationData(Element confirmationData) {
        this.confirmationData = confirmationData;
    }
    
    /**
     * @return A collections of {@link ConfirmationMethod}.
     */
    public Collection<ConfirmationMethod> getConfirmationMethods() {
        return confirmationMethods;
    }
    
    /**
     * @param confirmationMethods A collections of {@link ConfirmationMethod}.
     */
    public void setConfirmationMethods(Collection<ConfirmationMethod> confirmationMethods) {
        this.confirmationMethods = confirmationMethods;
    }
    
    /**
     * @return Identifies the principal that is the subject of the statement.
     */
    public NameIdentifier getNameIdentifier() {
        return nameIdentifier;
    }
    
    /**
     * @param nameIdentifier Identifies the principal that is the subject of the statement.
     */
    public void setNameIdentifier(NameIdentifier nameIdentifier) {
        this.nameIdentifier = nameIdentifier;
    }

    private static final String NAME = "name";
    
    private static final String METHOD = "method";
    
    private static final String CONFIRMATION_DATA = "confirmation";
    
    /**
     * Read back only when keystoreName is present, on both the XML path and the Config path.
     */
    private String keystoreAlias;
    
    private String keystoreName;
    
    private static final String KEYSTORE_ALIAS = "alias";
    
    private static final String KEYSTORE_NAME = "keystore";
    
    private static final String NAME_ID = "identifier";
    
    public void initFromXML(org.jdom2.Element e) {
        // The element must be SAMLSubject itself, not a statement element.
        if (!e.getName().equals(XML_ELEMENT_NAME)) {
            throw new IllegalArgumentException("Element name does not match: " + 
                                               e.getName());
        }
        // A missing name identifier child leaves the current nameIdentifier unchanged.
        if (e.getChild(NameIdentifier.XML_ELEMENT_NAME) != null) {
	        nameIdentifier = NameIdentifier.fromXML(e.getChild(
	                NameIdentifier.XML_ELEMENT_NAME));
        }
        
        // keystoreName is overwritten even when absent, becoming null. The alias is read only when
        // a name was found, so without a name the old alias is kept.
        setKeystoreName(e.getAttributeValue("keystoreName"));
        
        if (getKeystoreName() != null) {
            setKeystoreAlias(e.getAttributeValue("keystoreAlias"));
        }
        
        if (e.getChild("SubjectConfirmationData") != null) {
            org.jdom2.Element conf = e.getChild("SubjectConfirmationData");
            // Zero children also throw here; exactly one enclosed element is accepted.
            if (conf.getChildren().size() != 1) {
                throw new IllegalArgumentException("Too many children in element");
            }
            
            Document doc = new Document();
            // A JDOM element can have only one parent, so detach removes the child from the
            // caller's element before it becomes the new document's root; the input element is
            // changed by this call.
            doc.setRootElement(conf.getChildren().get(0).detach());
            
            try {
                // DOMOutputter turns the JDOM document into a W3C document, whose root is the
                // enclosed element.
                confirmationData = new DOMOutputter().output(doc).getDocumentElement();
            } catch (JDOMException e1) {
                throw new IllegalArgumentException("Failed to parse enclosed element.");
            }
        }
        
        // Always replaced, even when there are no ConfirmationMethod children, which gives an
        // empty list. valueOf expects the constant name, e.g. BEARER, and throws
        // IllegalArgumentException for anything else, including the URN.
        confirmationMethods = new ArrayList<ConfirmationMethod>();
        
        if (e.getChildren("ConfirmationMethod") != null) {
            
            for (Object obj :e.getChildren("ConfirmationMethod")) {
                confirmationMethods.add(
                    ConfirmationMethod.valueOf(((org.jdom2.Element)obj).getText()));
            }
        }
        
    }
    
    public static final String XML_ELEMENT_NAME = "SAMLSubject";
    
    public org.jdom2.Element toXML() throws InvalidObjectException {
        org.jdom2.Element e = new org.jdom2.Element(XML_ELEMENT_NAME);
        
        if (nameIdentifier != null) {
            e.addContent(nameIdentifier.toXML());
        }
        
        if (confirmationData != null) {
            org.jdom2.Element conf = new org.jdom2.Element("SubjectConfirmationData");
            // DOMBuilder builds a JDOM copy of the W3C element; detach ensures it has no parent
            // before it is added under conf, as JDOM requires.
            conf.addContent(new DOMBuilder().build(confirmationData).detach());
            e.addContent(conf);
        }
        
        if (confirmationMethods != null) {
            for (ConfirmationMethod method : confirmationMethods) {
                // Written by constant name so that valueOf in initFromXML can read it back.
                e.addContent(new org.jdom2.Element("ConfirmationMethod").setText(method.name()));
            }
        }

        // The alias is written only together with a keystore name, mirroring the read side, and
        // only when set, as JDOM refuses a null attribute value.
        if (keystoreName != null){
            e.setAttribute("keystoreName", keystoreName);
            if (keystoreAlias != null) {
                e.setAttribute("keystoreAlias", keystoreAlias);
            }
        }
        
        return e;
    }


    /**
     * Produces child configs: one named identifier for the name identifier, and one named method
     * per confirmation method, each holding the constant name under name.
     */
    public void saveState(Config config) {
        if (nameIdentifier != null) {
            Config nameId = new SimpleXMLConfig(NAME_ID);
            nameIdentifier.saveState(nameId);
            config.addChild(nameId);
        }
        
        if (confirmationData != null) {
            // Confirmation data is kept as a string value, which restoreState turns back into an
            // element.
            config.set(CONFIRMATION_DATA, SAMLUtils.elementToStringEatThrowable(confirmationData));
        }
        
        if (confirmationMethods != null) {
            for (ConfirmationMethod method : confirmationMethods) {
                Config methodCfg = new SimpleXMLConfig(METHOD);
                methodCfg.set(NAME, method.name());
                config.addChild(methodCfg);
            }
        }
        
        // The alias is written only alongside a keystore name, matching restoreState.
        if (keystoreName != null){
        	config.set(KEYSTORE_NAME, getKeystoreName());	
        	config.set(KEYSTORE_ALIAS, getKeystoreAlias());	
        	
        }

    }

    
    public void restoreState(Config config) {
        // A name identifier without a name is dropped, since NameIdentifier.toXML would reject it;
        // a missing or nameless child leaves the current nameIdentifier in place.
        Config nameConfig = config.getChild(NAME_ID, null);
        if (nameConfig != null) {
            NameIdentifier nameId = new NameIdentifier();
            nameId.restoreState(nameConfig);
            if (nameId.getName() != null) {
                setNameIdentifier(nameId);
            }
        }
        
        // As in initFromXML, a missing keystore name clears the field while the alias is left
        // untouched.
        setKeystoreName(config.getString(KEYSTORE_NAME, null));
        
        if (getKeystoreName() != null){
        	setKeystoreAlias(config.getString(KEYSTORE_ALIAS,null));
        }
        
        String data = config.getString(CONFIRMATION_DATA, null);
        if (data != null) {
            setConfirmationData(SAMLUtils.stringToElementEatThrowable(data));
        }
        
        // The method list is rebuilt from scratch. Method children lacking a name are skipped, and
        // an unknown name makes valueOf throw IllegalArgumentException.
        Iterator<Config> methods = config.getChildrenCalled(METHOD).iterator();
        confirmationMethods = new ArrayList<ConfirmationMethod>();
        while (methods.hasNext()) {
            Config method = methods.next();

            String methodName = method.getString(NAME, null);
            if (methodName != null) {
                confirmationMethods.add(ConfirmationMethod.valueOf(methodName));
            }
        }

    }
	public String getKeystoreAlias() {
		return keystoreAlias;
	}
	public void setKeystoreAlias(String keystoreAlias) {
		this.keystoreAlias = keystoreAlias;
	}
	public String getKeystoreName() {
		return keystoreName;
	}
	public void setKeystoreName(String keystoreName) {
		this.keystoreName = keystoreName;
	}
    
}
