/*
 * SAML token action. setFromChildElements rebuilds the assertion from a SAMLAssertion child
 * element, and saveState writes the keystore entry, then lets the assertion add its own state to
 * the same config.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;
import com.talnoro.wsSecurity.action.saml.Assertion;

import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class SAMLAssertionTokenAction extends CryptoSecurityAction implements ElementGenerator, TokenReference {

	private static final String TYPE = "SAML";
	private Assertion assertion;
	private String generatedElementId;

	public SAMLAssertionTokenAction() {
		super(Type.SAMLToken);
	}

	@Override
	public String getType() { return TYPE; }

	@Override
	public String getGeneratedElementId() {
		return generatedElementId;
	}

	@Override
	public void setGeneratedElementId(String elementId) {
		this.generatedElementId = elementId;
	}
	
	@Override
	public boolean setFromAttribute(Attribute attr) throws Exception {
		return true;
	}

	@Override
	public boolean setFromChildElements(List<?> elements) {
		// Null or empty input returns false and leaves the current assertion unchanged.
		if (elements == null || elements.isEmpty()) {
			return false;
		}

		// Cleared first so that a child list without SAMLAssertion leaves no stale assertion; if
		// several children match, the last one wins.
		assertion = null;
        for (Object obj : elements) {
            if (obj instanceof Element && ((Element) obj).getName().equals("SAMLAssertion")) {
                assertion = Assertion.fromXML((Element) obj);             
            }
        }
		return super.setFromChildElements(elements);
	}

	@Override
	protected Config saveState(Config parent) {
		// The parent writes into the passed config and returns it, so the assertion's entries land
		// in that same config.
		super.saveState(parent);
		
		if (assertion != null) {
			assertion.saveState(parent);
		}
		return parent;
	}

	public Assertion getAssertion() {
		return assertion;
	}

	public void setAssertion(Assertion assertion) {
		this.assertion = assertion;
	}
	
}
