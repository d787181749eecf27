/*
 * Models a condition with no data of its own. In XML it becomes an empty SAMLDoNotCacheCondition
 * element, and in a Config it becomes only a type marker.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;
import com.talnoro.security.nls.GHMessages;

import org.jdom2.Element;

public class DoNotCacheCondition extends Condition {

    public static final String XML_ELEMENT_NAME = "SAMLDoNotCacheCondition";
    
	@Override
	public Element toXML() throws InvalidObjectException {
	    return new Element(XML_ELEMENT_NAME);
	}

	public static DoNotCacheCondition fromXML(Element e) {
	    if (!e.getName().equals(XML_ELEMENT_NAME)) {
	        throw new IllegalArgumentException("Element name does not match: " + 
	                                           e.getName());
	    }
	        
	    return new DoNotCacheCondition();
	}

	@Override
	public String toString() {
		return GHMessages.DoNotCacheCondition_Label;
	}

	@Override
	public void restoreState(Config condConfig) {
		//no config here
	}

	@Override
	public void saveState(Config config) {
		// The type value dnc is the only thing stored, which is why restoreState has nothing to
		// read.
		config.set("type", "dnc");
	}

	
}
