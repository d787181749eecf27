/*
 * Holds the settings for one WS-Security action and converts between an "Action" XML element and a
 * Config tree. fromElement picks the concrete subclass from the "type" attribute and then routes
 * each attribute. Name, actor and mustUnderstand are set here, "type" is skipped, and any other
 * attribute is offered to the subclass's setFromAttribute; an attribute the subclass does not take
 * aborts the parse. Child elements then go to setFromChildElements. getConfiguration goes the
 * other way: name and getType() sit at the top level, and the subclass's saveState output plus
 * actor and mustUnderstand go into one child config.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;

import java.util.Iterator;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;
import org.jdom2.Element;

/**
 * Subclasses supply getType, setFromAttribute and saveState, and may override
 * setFromChildElements.
 */
public abstract class SecurityAction {
    public static final String XML_ELEMENT_NAME = "Action";
    
    private String m_name;
    private final Type m_actionType;
    private String m_actor;
    /**
     * Starts as true and stays so unless a mustUnderstand attribute is parsed.
     */
    private boolean m_mustUnderstand = true;

    /**
     * Each constant carries a display name. fromElement builds a subclass for every constant
     * except Decrypt and ValidateSignatures, which fall to its default branch and throw.
     */
    public enum Type {
        UserToken("User Token"), // UserNameTokenAction
        Certificate("Sign Document"), // SignBodyAction
        BinaryToken("Binary Token"), // BinaryTokenAction
        EncryptPart("Encrypt a Part"), // EncryptPartAction
        EncryptBody("Encrypt Body"), // EncryptBodyAction
        SignPart("Sign Message Part"), // SignPartAction
        TimeStamp("Timestamp Token"), // TimeStampTokenAction
        SAMLToken("SAML Token"), // SAMLAssertionTokenAction
        Decrypt("Decrypt"),
        ValidateSignatures("Validate Signatures"),
        LTPAToken("LTPA Token"); // LTPAAction
        
        private final String m_visualName;
        
        private Type(String visualName) {
            m_visualName = visualName;
        }
        
        public String getVisualName() {
            return m_visualName;
        }
    }
    
    /**
     * The type is fixed here for the life of the object; each subclass passes its own constant.
     */
    protected SecurityAction(Type actionType) {
        m_actionType = actionType;
    }

    public String getName() {
        return m_name;
    }
    public void setName(String name) {
        m_name = name;
    }
    
    public Type getActionType() {
        return m_actionType;
    }
    
    public String getActor() {
        return m_actor;
    }
    public void setActor(String actor) {
        m_actor = actor;
    }
    
    public boolean mustUnderstand() {
        return m_mustUnderstand;
    }
    
    public void setMustUnderstand(boolean mustUnderstand) {
        m_mustUnderstand = mustUnderstand;
    }
    
    /**
     * Throws on a wrong element name, a missing or unknown type, an unhandled attribute, a
     * non-boolean mustUnderstand, or child elements the subclass rejects. Attributes are only
     * applied after the subclass exists, so its setFromAttribute can see them.
     */
    public static SecurityAction fromElement(Element e) throws Exception {
        if (!e.getName().equals(XML_ELEMENT_NAME)) {
            throw new Exception("Provided element is not an " + XML_ELEMENT_NAME + ": " + e.getName());
        }
        
        SecurityAction action = null;
        Type type;
        
        // This check comes first because valueOf(null) would throw a NullPointerException rather
        // than give this message.
        if (e.getAttribute("type") == null) {
            throw new Exception("A security action of unknown type was found. Skipping...");
        }
        
        // valueOf matches the constant name exactly and is case sensitive: "SignPart" works, but
        // the display name "Sign Message Part" throws IllegalArgumentException.
        type = Type.valueOf(e.getAttributeValue("type"));
        
        switch (type) {
        case UserToken: 
            action = new UserNameTokenAction();
            break;
        case Certificate:
            action = new SignBodyAction();
            break;
        case BinaryToken:
            action = new BinaryTokenAction();
            break;
        case EncryptPart:
            action = new EncryptPartAction();
            break;
        case EncryptBody:
            action = new EncryptBodyAction();
            break;
        case SignPart:
            action = new SignPartAction();
            break;
        case TimeStamp:
            action = new TimeStampTokenAction();
            break;
        case SAMLToken:
            action = new SAMLAssertionTokenAction();
            break;
        case LTPAToken:
            action = new LTPAAction();
            break;
        default:
            throw new IllegalArgumentException("Unknown action type: " + type);
        }

        // handle attributes
        List<Attribute> attribs = e.getAttributes();
        
        // Attributes are handled in the element's order, and the first bad one ends the whole
        // parse.
        for (Attribute attr : attribs) {
            if (attr.getName().equals("name")) {
                action.setName(attr.getValue());
            } else if (attr.getName().equals("actor")) {
                action.setActor(attr.getValue());
            } else if (attr.getName().equals("mustUnderstand")) {
                try {
                    // A value JDOM cannot read as a boolean raises DataConversionException, which
                    // is rethrown with the offending text.
                    action.setMustUnderstand(attr.getBooleanValue());
                } catch (DataConversionException de) {
                    throw new Exception("mustUnderstand attribute should be a boolean; was '" + attr.getValue() + "'");
                }
                
            } else if (attr.getName().equals("type") || action.setFromAttribute(attr)){
                // do nothing - we don't need to set the type or expected attribute for this action
            } else {
                // unexpected attribute found
                throw new Exception("Unknown Attribute: " + attr.getName() + " for ActionType: " + action.getActionType());
            }
        }
        
        // handle everything else
        if (action.setFromChildElements(e.getChildren()) == false) {
            // setFromChildElements only returns false when a subclass override rejects the
            // children.
            throw new Exception("Child elements for Action: " + action.getActionType() + " were not handled properly");
        }
        
        return action;
    }

    /**
     * Accepts any children, an empty list included, by returning true.
     */
    public boolean setFromChildElements(List<?> children) {
        return true;
    }

    /**
     * Sets an attribute specific to this kind of SecurityAction.
     * 
     * @param attr the attribute to set
     * @return
     * True if it handled setting the attribute; otherwise false.
     * @throws Exception
     */
    public abstract boolean setFromAttribute(Attribute attr) throws Exception;
    
    /**
     * @return the type of security action.
     */
    public abstract String getType();
    
    /**
     * We need to be able to persist information about different SecurityActions.
     * @return
     * The configuration scope containing all the information for the SecurityAction.
     */
    public Config getConfiguration() {
        // The top-level scope holds only name and type; everything else goes in the child.
        Config config = new SimpleXMLConfig();
        config.set("name", getName());
        config.set("type", this.getType());
        
        // saveState fills the child first, and actor and mustUnderstand are set after it. These
        // two keys therefore win over any same-named keys a subclass writes.
        Config childConfig = saveState(new SimpleXMLConfig());
        childConfig.set("actor", getActor());
        childConfig.set("mustUnderstand", mustUnderstand());
        
        config.addChild(childConfig);
        
        return config;
    }
    /**
     * Implementations add their own keys to the given config and return it. Overrides chain to
     * super first.
     */
    protected abstract Config saveState(Config config);

   

}
