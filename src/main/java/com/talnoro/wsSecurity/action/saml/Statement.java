/*
 * Abstract base for SAML statements, each of which converts itself to and from XML and to and from
 * a Config; fromXML acts as the reading factory.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;

import org.jdom2.Element;

public abstract class Statement {
    
    public abstract Element toXML() throws InvalidObjectException;

    public abstract void initFromXML(Element e);
    
    /**
     * Picks the subclass from the element name, then has the new instance read itself through
     * initFromXML; any other name yields null rather than an exception.
     */
    public static Statement fromXML(Element e) {
        Statement stmt = null;
        
        if (e.getName().equals("SAMLAttributeStatement")) {
            stmt = new AttributeStatement();
        } else if (e.getName().equals("SAMLAuthenticationStatement")) {
            stmt = new AuthenticationStatement();
        } else if (e.getName().equals("SAMLAuthorizationDecisionStatement")) {
            stmt = new AuthorizationDecisionStatement();
        }

        if (stmt != null) {
            stmt.initFromXML(e);
        }
        
        return stmt;
    }

    public abstract void saveState(Config config);
    public abstract void restoreState(Config config);
}
