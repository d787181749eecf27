package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;

import org.jdom2.Element;

/**
 * A condition in an assertion
 */
public abstract class Condition {
	   /**
     * Marshalls this Condition object into an XML Element representation
     * @return this Condition as an XML element
     * @throws InvalidObjectException 
     */
    public abstract Element toXML() throws InvalidObjectException;
    
    /**
     * Chooses the subclass by exact element name. Only the audience-restriction and do-not-cache
     * conditions are known, and any other name throws IllegalArgumentException.
     */
    public static Condition fromXML(Element e) {
        if( e.getName().equals("SAMLAudienceRestrictionCondition")) //$NON-NLS-1$
            return AudienceRestrictionCondition.fromXML(e);
        else if( e.getName().equals("SAMLDoNotCacheCondition")) //$NON-NLS-1$
            return DoNotCacheCondition.fromXML(e);
        else
            throw new IllegalArgumentException("Given element was not a known condition: " + e.getName());  //$NON-NLS-1$
    }

    public abstract String toString();
    
    public abstract void restoreState(Config config);

    public abstract void saveState(Config config);

}
