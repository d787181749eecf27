package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;

import org.jdom2.Element;

/**
 * Represents an assertion name identifier.
 */
public class NameIdentifier {

	/**
	 * Stored in XML and config by constant name, not by the URI in value. The URI is only reached
	 * through getValue.
	 */
	public static enum Format {
		EMAIL("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
		WINDOWS_DOMAIN("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName"),
		X509_SUBJECT("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName"),
		UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		
		private final String value;
		
		private Format(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}

	private Format format;
	
    private String name;
    
    private String qualifier;
    
    /**
	 * @return Returns an optional URI reference that identifies the format of
	 * the NameQualifiers.
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * @param format An optional URI reference that identifies the format of the NameQualifiers.
	 */
	public void setFormat(Format format) {
		this.format = format;
	}

	public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getQualifier() {
        return qualifier;
    }
    
    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }
    
    
    public static final String XML_ELEMENT_NAME = "SAMLNameIdentifier";
    
    /**
     * The same keys serve as XML attribute names and as config keys.
     */
    private static final String NAME = "name";
    private static final String QUALIFIER = "qualifier";
    private static final String FORMAT = "format";
    
    
    /**
     * Writes the name identifier out to an XML element.
     * @return The name identifier as an XML element.
     * @throws InvalidObjectException If not all required fields of the name
     * identifier have been set or if the object is otherwise invalid.
     */
    public Element toXML() throws InvalidObjectException {
        Element e = new Element(XML_ELEMENT_NAME);
        
        // Name is the only required field. Qualifier and format are written only alongside it.
        if (name != null) {
            e.setAttribute(NAME, name);
            if (qualifier != null) {
                e.setAttribute(QUALIFIER, qualifier);
            }
            if (format != null) {
            	e.setAttribute(FORMAT, format.name());
            }
        } else {
            throw new InvalidObjectException(
                                InvalidObjectException.Reason.NAME);
        }
        
        return e;
    }
    
    /**
     * Creates a name identifier from an XML element.
     * @param e The XML element.
     * @return The name identifier instance.
     */
    public static NameIdentifier fromXML(Element e) {
        if (!e.getName().equals(XML_ELEMENT_NAME)) {
            throw new IllegalArgumentException("Element name does not match: " + 
                                               e.getName());
        }
        
        NameIdentifier ni = new NameIdentifier();
        // A missing name is not checked here. The result then reads fine but fails in toXML with
        // Reason.NAME.
        ni.setName(e.getAttributeValue(NAME));
        ni.setQualifier(e.getAttributeValue(QUALIFIER));
        
        if (e.getAttribute(FORMAT) != null) {
        	// valueOf throws IllegalArgumentException for any text that is not a constant name,
        	// including the URI form.
        	ni.setFormat(Format.valueOf(e.getAttributeValue(FORMAT)));
        }
        
        return ni;
    }

    /**
     * Name and qualifier are always overwritten, with null when absent. Format is set only when
     * present, so an earlier format survives a config that lacks one.
     */
    public void restoreState(Config config) {
        setName(config.getString(NAME, null));
        setQualifier(config.getString(QUALIFIER, null));

        String format = config.getString(FORMAT, null);
        if (format != null) {
        	setFormat(Format.valueOf(format));
        }

    }
    
    public void saveState(Config config) {
        if (name != null) {
            config.set(NAME, name);
        }
            
        if (qualifier != null) {
            config.set(QUALIFIER, qualifier);
        }
            
        if (format != null) {
        	config.set(FORMAT, format.name());
        }

    }
    
}
