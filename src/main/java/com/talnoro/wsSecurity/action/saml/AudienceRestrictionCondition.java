/*
 * An audience restriction condition holding a list of audience names. toXML and fromXML map the
 * names to name children of a SAMLAudienceRestrictionCondition element. saveState and restoreState
 * map them to repeated restricted child configs, under the "ar" type marker that
 * Assertion.restoreState uses to pick this class. toString gives a short summary for display.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.utils.StringUtils;
import com.talnoro.wsSecurity.action.saml.InvalidObjectException.Reason;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom2.Element;

public class AudienceRestrictionCondition extends Condition {
	private Collection<String> names;

	public static  final String XML_ELEMENT_NAME = "SAMLAudienceRestrictionCondition"; //$NON-NLS-1$

	private static  final String RESTRICTED_NAME = "restricted";
	private static  final String NAME            = "name";

	public Collection<String> getNames() {
		return names;
	}

	public void setNames(Collection<String> names) {
		this.names = names;
	}

	@Override
	public Element toXML() throws InvalidObjectException {
		Element e = new Element(XML_ELEMENT_NAME);
		// At least one name is required, otherwise NO_AUDIENCE is thrown.
		if (names == null || names.size() <= 0) {
			throw new InvalidObjectException(Reason.NO_AUDIENCE);
		}
		for (String name : names) {
			e.addContent(new Element("name").setText(name)); //$NON-NLS-1$
		}
		return e;
	}


	/**
	 * names stays null when there are no name children.
	 */
	public static AudienceRestrictionCondition fromXML(Element e) {
		if (!e.getName().equals(XML_ELEMENT_NAME)) {
			throw new IllegalArgumentException(new StringBuilder("Element name does not match: ").append(e.getName()).toString()); //$NON-NLS-1$
		}
		AudienceRestrictionCondition cond = new AudienceRestrictionCondition();
		for (Object obj : e.getChildren("name")) { //$NON-NLS-1$
			if (cond.getNames() == null) {
				cond.setNames(new ArrayList<String>());
			}
			cond.getNames().add(((Element)obj).getText());
		}
		return cond;
	}



	@Override
	public String toString() {
		String rv = GHMessages.AudienceRestrictionCondition_Label;
		if (names == null || names.size() == 0) {
			rv += GHMessages.AudienceRestrictionCondition_Empty;
		}
		else {
			// The length check counts the label too. Names are added until the text reaches 50
			// characters, then it is cut to 50 characters plus "...". For example, if the label
			// and first name already total 62, no more names are added and the first 50 characters
			// are kept.
			Iterator<String> i = names.iterator();
			rv += i.next();
			while (rv.length() < 50 && i.hasNext()) {
				rv += ", " + i.next(); //$NON-NLS-1$
			}
			if (rv.length() > 50) {
				rv = rv.substring(0,50) + "...";
			}
		}
		return rv;
	}

	@Override
	public void restoreState(Config config) {
		Collection<String> names = new ArrayList<String>();
		Iterator<Config> children = config.getChildrenCalled(RESTRICTED_NAME).iterator();
		while (children.hasNext()) {
			Config child = children.next();
			String name = child.getString(NAME, null);
			// Blank or null names are dropped. If none remain, names becomes null, so a later
			// toXML throws NO_AUDIENCE. The list is replaced, not appended to.
			if (!StringUtils.isBlankOrNull(name)) {
				names.add(name);
			}
		}

		setNames(names.isEmpty() ? null : names);
	}

	@Override
	public void saveState(Config config) {
		// The "ar" marker selects this class in Assertion.restoreState. Each name goes in its own
		// restricted child under the name key.
		config.set(Assertion.TYPE, Assertion.AR_CONDITION);
		Collection<String> names = getNames();
		if (names != null) {
			for (String name : names) {
				Config child = new SimpleXMLConfig(RESTRICTED_NAME);
				child.set(NAME, name);
				config.addChild(child);
			}
		}
	}

}
