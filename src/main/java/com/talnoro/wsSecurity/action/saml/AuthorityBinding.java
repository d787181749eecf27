package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;

import javax.xml.namespace.QName;

import org.jdom2.Element;

/**
 * SAML authority binding made of a location, a protocol and a kind QName. All three are optional
 * while loading but required by toXML.
 */
public class AuthorityBinding {
    
    private String protocol, location;
    private QName kind;
    
    //the XML name of this element
    public static final String XML_ELEMENT_NAME = "SAMLAuthorityBinding"; //$NON-NLS-1$
    
    //config key strings
    private static final String LOCATION = "location"; //$NON-NLS-1$
    private static final String PROTOCOL = "protocol"; //$NON-NLS-1$
    private static final String LOCAL= "local"; //$NON-NLS-1$
    private static final String NAMESPACE = "namespace"; //$NON-NLS-1$
    private static final String PREFIX = "prefix"; //$NON-NLS-1$
    
    /**
     * Gets the protocol kind
     * @return the kind of protocol
     */
    public QName getKind() {
        return kind;
    }

    /**
     * Sets the Kind of protocol
     * @param kind the kind of protocol
     */
    public void setKind(QName kind) {
        this.kind = kind;
    }

    /**
     * Gets the address of the authority binding
     * @return the address
     */
    public String getLocation() {
        return location;
    }
    
    /**
     * Sets the address of the authority binding
     * @param location the address
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Gets the protocol of this authority binding
     * @return the protocol
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Sets the protocol of this authority binding
     * @param protocol
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Marshalls this AuthorityBinding object into an XML Element representation
     * @return this AuthorityBinding as an XML element
     * @throws InvalidObjectException 
     */
    public Element toXML() throws InvalidObjectException {        
        Element e = new Element(XML_ELEMENT_NAME);

        //set the attributes of this element
        if( location != null ) {
            e.setAttribute("location", location); //$NON-NLS-1$
            if( protocol != null ) {
           		e.setAttribute("protocol", protocol);	             //$NON-NLS-1$
            	if(kind != null) {
        	        // QName gives empty strings, never null, for a missing namespace or prefix.
        	        // All three kind attributes are therefore always written, possibly empty.
        	        e.setAttribute("kind-local", kind.getLocalPart()); //$NON-NLS-1$
        		    e.setAttribute("kind-namespace", kind.getNamespaceURI()); //$NON-NLS-1$
        		    e.setAttribute("kind-prefix", kind.getPrefix()); //$NON-NLS-1$
            	} else{
            		throw new InvalidObjectException(InvalidObjectException.Reason.AUTHORITY_KIND);
            	}
            } else{
            	throw new InvalidObjectException(InvalidObjectException.Reason.PROTOCOL_BINDING);
            }
        } else{
        	throw new InvalidObjectException(InvalidObjectException.Reason.LOCATION);
        }
        
        return e;
    }
    
    /**
     * This constructs a new AuthorityBinding from an XML representation of one
     * @param e the XML representation of this element
     * @return the resulting AuthorityBinding object
     * @throws IllegalArgumentException if the name of the Authority Binding does not match the AuthorityBinding.XML_ELEMENT_NAME
     */
    public static AuthorityBinding fromXML(Element e) {
        if( !e.getName().equals(XML_ELEMENT_NAME)) {
            throw new IllegalArgumentException("Element name does not match: " + e.getName()); //$NON-NLS-1$
        }
        
        // No attribute is checked here. Missing location or protocol stay null and only fail later
        // in toXML.
        AuthorityBinding result = new AuthorityBinding();
        //read the attributes of the AuthorityBinding element
        result.setLocation(e.getAttributeValue("location")); //$NON-NLS-1$
        result.setProtocol(e.getAttributeValue("protocol")); //$NON-NLS-1$
        String kindLP = e.getAttributeValue("kind-local"), //$NON-NLS-1$
               kindNS = e.getAttributeValue("kind-namespace"), //$NON-NLS-1$
               kindPR = e.getAttributeValue("kind-prefix"); //$NON-NLS-1$
        // A kind is built only when the local part is present. A prefix with no namespace still
        // uses the three-argument constructor, and QName turns the null namespace into the empty
        // namespace.
        if( kindLP != null ) {
            if( kindPR == null ) {
                if( kindNS == null )
                    result.setKind(new QName(kindLP));
                else 
                    result.setKind(new QName(kindNS, kindLP));
            } else
                result.setKind(new QName(kindNS, kindLP, kindPR));
        }
        
        return result;
    }
    
    public String toString() {
        return  "Authority Binding :: Location: " + (location == null ? "<undefined>" : location) +  //$NON-NLS-1$ //$NON-NLS-2$
        ", Protocol: " + (protocol == null ? "<undefined>" : protocol); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Only non-null fields are written. restoreState treats an absent key as null, so a save and
     * restore keeps nulls as they were.
     */
    public void saveState(Config config) {
       if( location != null )
           config.set(LOCATION, location);
       
       if( protocol != null )
           config.set(PROTOCOL, protocol);
       
       if( kind != null ) {
           config.set(LOCAL, kind.getLocalPart());
           config.set(NAMESPACE, kind.getNamespaceURI());
           config.set(PREFIX, kind.getPrefix());
       }
    }

    /**
     * Every field is overwritten, so values restored from an earlier Config don't survive. The
     * kind is the exception: it is only replaced when a local part is stored.
     */
    public void restoreState(Config config) {
        this.setLocation(config.getString(LOCATION, null));
        this.setProtocol(config.getString(PROTOCOL, null));
        String kindLP = config.getString(LOCAL, null),
               kindNS = config.getString(NAMESPACE, null),
               kindPR = config.getString(PREFIX, null);
        if( kindLP != null ) {
            if( kindPR == null ) {
                if( kindNS == null )
                    this.setKind(new QName(kindLP));
                else 
                    this.setKind(new QName(kindNS, kindLP));
            } else
                this.setKind(new QName(kindNS, kindLP, kindPR));
        }
    }
}
