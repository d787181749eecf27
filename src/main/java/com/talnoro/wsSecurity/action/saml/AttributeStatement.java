/*
 * An attribute statement: the subject handled by SubjectStatement plus one or more Attribute
 * objects. toXML and initFromXML wrap the subject element and each attribute element inside a
 * SAMLAttributeStatement element. saveState and restoreState store the subject's keys plus one
 * attribute child per item in a Config. saveState also writes the marker that
 * Assertion.restoreState reads to rebuild this class.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.wsSecurity.action.saml.InvalidObjectException.Reason;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom2.Element;

public class AttributeStatement extends SubjectStatement {
	private Collection<Attribute> attributes;


	public static final String XML_ELEMENT_NAME = "SAMLAttributeStatement"; //$NON-NLS-1$

	private static final String ATTRIBUTE = "attribute";

	public Collection<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Collection<Attribute> attributes) {
		this.attributes = attributes;
	}

	@Override
	public Element toXML() throws InvalidObjectException {
		Element e = new Element(XML_ELEMENT_NAME);
		// The subject element, built by the superclass, is added first, so any subject error is
		// raised before the attribute check.
		e.addContent(super.toXML());

		// At least one attribute is required, otherwise NO_ATTRIBUTES is thrown.
		if (attributes == null || attributes.size() <= 0) {
			throw new InvalidObjectException(Reason.NO_ATTRIBUTES);
		}
		for (Attribute attribute : attributes) {
			e.addContent(attribute.toXML());
		}

		return e;
	}

	@Override
	public void initFromXML(Element e) {
		if (!e.getName().equals(XML_ELEMENT_NAME)) {
			String message = MessageFormat.format(GHMessages.AttributeStatement_wrongName, e.getName());
			throw new IllegalArgumentException(message);
		}
		// The subject is read from the SAMLSubject child and the attributes from SAMLAttribute
		// children. Attributes are appended to any existing list.
		super.initFromXML(e.getChild("SAMLSubject")); //$NON-NLS-1$
		for (Object obj : e.getChildren(Attribute.XML_ELEMENT_NAME)) {
			if (attributes == null) {
				attributes = new ArrayList<Attribute>();
			}
			attributes.add(Attribute.fromXML((Element)obj));
		}
	}

	@Override
	public String toString() {

		String message;
		if (attributes != null && attributes.size() > 0) {
			// Only the first attribute in iteration order appears in the summary.
			message = MessageFormat.format(GHMessages.AttributeStatement_attributeStatement, attributes.toArray()[0].toString());
		}
		else {
			message = GHMessages.AttributeStatement_undefinedAttributeStatement;
		}
		return message;
	}

	@Override
	public void saveState(Config config) {
		super.saveState(config);
		// This "attr" marker is what Assertion.restoreState matches to create an
		// AttributeStatement.
		config.set(Assertion.TYPE, Assertion.ATTR_STATEMENT);
		if (attributes != null && attributes.size() > 0) {
			for (Attribute attribute : attributes) {
				Config attCfg = new SimpleXMLConfig(ATTRIBUTE);
				attribute.saveState(attCfg);
				config.addChild(attCfg);
			}
		}
	}

	@Override
	public void restoreState(Config config) {
		super.restoreState(config);

		// Restored attributes are appended, and the list stays null when there are no attribute
		// children.
		Iterator<Config> iter = config.getChildrenCalled(ATTRIBUTE).iterator();
		while (iter.hasNext()) {
			Config attCfg = iter.next();
			if (attributes == null) {
				attributes = new ArrayList<Attribute>();
			}
			Attribute att = new Attribute();
			att.restoreState(attCfg);
			attributes.add(att);
		}
	}
}
