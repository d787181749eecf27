package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.security.nls.GHMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom2.Element;

/**
 * Authentication form of a SubjectStatement. It is written to and read from both a SAML XML
 * element and a Config. The XML attribute names and the Config keys are separate sets, so keep
 * each pair of read and write methods in step.
 */
public class AuthenticationStatement extends SubjectStatement {

    //the authentication method assigned to the user within the authentication statement
    private AuthenticationMethod authenticationMethod;

    //the IP and DNS addresses of the subject
    private String ipAddress, dnsAddress;

    //the AuthorityBindings for this Authentication Statement
    private Collection<AuthorityBinding> authorityBindings;

    //the XML name of the AuthenticationStatement element
    public static final String XML_ELEMENT_NAME = "SAMLAuthenticationStatement"; //$NON-NLS-1$

    //config key strings
    private static final String AUTH_METHOD = "method"; //$NON-NLS-1$
    private static final String DNSADDRESS = "dns"; //$NON-NLS-1$
    private static final String IPADDRESS = "ip"; //$NON-NLS-1$
    private static final String BINDING = "binding"; //$NON-NLS-1$
    
    /**
     * XML and Config store name(), not the URN from getValue(), and read it back with valueOf.
     * Renaming a constant makes stored data unreadable. toString gives the translated label for
     * display only.
     */
    public enum AuthenticationMethod {
        //the AuthenticationMethod instances and their corresponding string values
        HARDWARE_TOKEN(GHMessages.AuthenticationStatement_hardwareToken, "urn:oasis:names:tc:SAML:1.0:am:HardwareToken"), //$NON-NLS-1$
        KERBEROS(GHMessages.AuthenticationStatement_kerberos, "urn:ietf:rfc:1510"), //$NON-NLS-1$
        PASSWORD(GHMessages.AuthenticationStatement_password, "urn:oasis:names:tc:SAML:1.0:am:password"), //$NON-NLS-1$
        PGP_PUBLIC_KEY(GHMessages.AuthenticationStatement_pgpPublicKey, "urn:oasis:names:tc:SAML:1.0:am:PGP"), //$NON-NLS-1$
        SPKI_PUBLIC_KEY(GHMessages.AuthenticationStatement_spkiPublicKey, "urn:oasis:names:tc:SAML:1.0:am:SPKI"), //$NON-NLS-1$
        SECURE_REMOTE_PASSWORD(GHMessages.AuthenticationStatement_secureRemotePassword, "urn:ietf:rfc:2945"), //$NON-NLS-1$
        SSL_TLS_CLIENT(GHMessages.AuthenticationStatement_SSLTLSClient, "urn:ietf:rfc:2246"), //$NON-NLS-1$
        X509_PUBLIC_KEY(GHMessages.AuthenticationStatement_X509PublicKey, "urn:oasis:names:tc:SAML:1.0:am:X509-PKI"), //$NON-NLS-1$
        XKMS_PUBLIC_KEY(GHMessages.AuthenticationStatement_XKMSPublicKey, "urn:oasis:names:tc:SAML:1.0:am:XKMS"), //$NON-NLS-1$
        XML_DIG_SIGNATURE(GHMessages.AuthenticationStatement_XMLDigSignature, "urn:ietf:rfc:3075"), //$NON-NLS-1$
        UNSPECIFIED(GHMessages.AuthenticationStatement_unspecified, "urn:oasis:names:tc:SAML:1.0:am:unspecified"); //$NON-NLS-1$
        
        private final String translatedName;
		private final String value;

        private AuthenticationMethod(String translatedName, String value) {
            this.translatedName = translatedName;
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }

        public String toString() {
        	return translatedName;
        }
    }

    /**
     * Gets the authentication method for this authentication statement
     * @return the authenticationMethod
     */
    public AuthenticationMethod getAuthenticationMethod() {
        return this.authenticationMethod;
    }
    
    /**
     * @param authenticationMethod the authenticationMethod to set
     */
    public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    /**
     * Gets the collection of authority bindings for this authentication statement
     * @return the authorityBindings
     */
    public Collection<AuthorityBinding> getAuthorityBindings() {
        return this.authorityBindings;
    }
    
    /**
     * @param authorityBindings the authorityBindings to set
     */
    public void setAuthorityBindings(Collection<AuthorityBinding> authorityBindings) {
        this.authorityBindings = authorityBindings;
    }

    /**
     * Gets the DNS address for this authentication statement
     * @return the DNS address
     */
    public String getDnsAddress() {
        return dnsAddress;
    }

    /**
     * Sets the DNS address for this authentication statement
     * @param dnsAddress the DNS address to set
     */
    public void setDnsAddress(String dnsAddress) {
        this.dnsAddress = dnsAddress;
    }

    /**
     * Gets the IP address for this authentication statement
     * @return the IP address
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Sets the IP address for this authentication statement
     * @param ipAddress the IP address to set
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    @Override
    public void initFromXML(Element e) {
        // Only the exact element name is accepted, so a Condition or another statement type can't
        // be loaded here by mistake.
        if( !e.getName().equals(XML_ELEMENT_NAME)) {
        	String message = MessageFormat.format(GHMessages.AuthenticationStatement_wrongName, e.getName() );
            throw new IllegalArgumentException(message);
        }

        // The subject is optional. Without a SAMLSubject child, the inherited subject state is
        // left as it was.
        if( e.getChild("SAMLSubject") != null ) //$NON-NLS-1$
            super.initFromXML(e.getChild("SAMLSubject")); //$NON-NLS-1$
        
        // The attribute must be an exact constant name such as PASSWORD, not the URN. Any other
        // text makes valueOf throw IllegalArgumentException. A missing attribute keeps the current
        // method.
        if( e.getAttribute("authenticationMethod") != null  )//$NON-NLS-1$
            this.setAuthenticationMethod(AuthenticationMethod.valueOf(e.getAttributeValue("authenticationMethod"))); //$NON-NLS-1$
        
        // Unlike the method, DNS and IP are always overwritten, so an absent attribute clears a
        // previous value to null.
        this.setDnsAddress(e.getAttributeValue("dnsAddress")); //may be null //$NON-NLS-1$
        this.setIpAddress(e.getAttributeValue("ipAddress"));// may be null //$NON-NLS-1$
        
        // Clear bindings from any earlier load. The list stays null, not empty, when no binding
        // child exists.
        this.setAuthorityBindings(null);
        
        Iterator i = e.getChildren(AuthorityBinding.XML_ELEMENT_NAME).iterator();
        while( i.hasNext() ) {
            // Create the list lazily so that null keeps meaning "no bindings", which toXML and
            // saveState both test for.
            if( this.getAuthorityBindings() == null )
                this.setAuthorityBindings(new ArrayList<AuthorityBinding>());

            Element kid = (Element)i.next();
            AuthorityBinding ab = AuthorityBinding.fromXML(kid);
            this.getAuthorityBindings().add(ab);
        }    
    }

    /**
     * This marshalls the Authentication statement in XML format in order to
     * interoperate with other systems.
     */
    public Element toXML() throws InvalidObjectException {        
        // The subject content is added first and the attributes and bindings after it, so the
        // subject is always the first child.
        Element e = new Element(XML_ELEMENT_NAME);

        //if there is some SubjectStatement information, then add it to this element
        e.addContent(super.toXML());

        // The method is the one required field. The exception is thrown after the subject is
        // built, and the partial element is discarded.
        if( authenticationMethod == null )
            throw new InvalidObjectException(InvalidObjectException.Reason.AUTH_METHOD);
	    
        // Write name() so that initFromXML's valueOf can read it back.
        e.setAttribute("authenticationMethod", this.authenticationMethod.name()); //$NON-NLS-1$
        if( this.dnsAddress != null ) 
            e.setAttribute("dnsAddress", this.dnsAddress);        //$NON-NLS-1$

        if( this.ipAddress != null )
            e.setAttribute("ipAddress", this.ipAddress); //$NON-NLS-1$

        //add bindings if there are any
        if( this.authorityBindings != null ) {
            Iterator i = this.authorityBindings.iterator();
            while( i.hasNext() )
                e.addContent(((AuthorityBinding)i.next()).toXML());
        }
        
        return e;
    }
    
    public String toString() {
        return authenticationMethod == null ? GHMessages.AuthenticationStatement_authenticationStatementMethodUndefined : 
        	MessageFormat.format(GHMessages.AuthenticationStatement_authenticationStatementMethod, authenticationMethod);
    }
    
    public void saveState(Config config) {
        super.saveState(config);
        // Marks which statement kind this Config holds. AuthorizationDecisionStatement writes
        // "authorization" under the same key.
        config.set("type", "authentication"); //$NON-NLS-1$ //$NON-NLS-2$
        if( authenticationMethod != null )
            config.set(AUTH_METHOD, authenticationMethod.name());
        
        if( dnsAddress != null )
            config.set(DNSADDRESS, dnsAddress);
        
        if( ipAddress != null )
            config.set(IPADDRESS, ipAddress);
        
        if( authorityBindings != null ) {
            Iterator i = authorityBindings.iterator();
            while( i.hasNext() ) {
                // Each binding gets its own child Config named "binding". restoreState rebuilds
                // them from these children in the order they appear.
                Config binding = new SimpleXMLConfig(BINDING);
                ((AuthorityBinding)i.next()).saveState(binding);
                config.addChild(binding);
            }
        }
    }
    
    public void restoreState(Config config) {
        super.restoreState(config);
        // A missing method key keeps the current method, while the DNS and IP values below are
        // reset to null when absent.
        String method = config.getString(AUTH_METHOD, null);
        if( method != null )
            this.setAuthenticationMethod(AuthenticationMethod.valueOf(method));
        
        this.setDnsAddress(config.getString(DNSADDRESS, null));
        this.setIpAddress(config.getString(IPADDRESS, null));
        
        // Same as initFromXML: clear old bindings and leave them null when no "binding" children
        // exist.
        this.setAuthorityBindings(null);
        
        Iterator iter = config.getChildrenCalled(BINDING).iterator();
        while( iter.hasNext() ) {
            Config ac = (Config)iter.next();
            if( this.getAuthorityBindings() == null )
                this.setAuthorityBindings(new ArrayList<AuthorityBinding>());
            
            AuthorityBinding ab = new AuthorityBinding();
            ab.restoreState(ac);
            this.getAuthorityBindings().add(ab);
        }
    }
}
