/*
 * Models a SAML action as a data string plus an optional namespace chosen from four fixed URNs. It
 * moves between a SAMLAction XML element and a Config. Both forms store the namespace by its enum
 * constant name, such as UNIX, not by its URN. They read it back with valueOf, so a name outside
 * the enum throws IllegalArgumentException.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;
import com.talnoro.security.nls.GHMessages;

import java.text.MessageFormat;

import org.jdom2.Element;

public class Action {

	public enum Namespace {
		GHPP("urn:oasis:names:tc:SAML:1.0:action:ghpp"),
		RWEDC("urn:oasis:names:tc:SAML:1.0:action:rwedc"),
		RWEDC_NEG("urn:oasis:names:tc:SAML:1.0:action:rwedc-negation"),
		UNIX("urn:oasis:names:tc:SAML:1.0:action:unix");

		private final String value;

		Namespace(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private Namespace namespace;
	private String data;

	public static final String XML_ELEMENT_NAME = "SAMLAction";
	private static final String DATA = "data";
	private static final String NAMESPACE = "namespace";

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	public void setNamespace(Namespace namespace) {
		this.namespace = namespace;
	}

	/**
	 * Data is the only required value. For data "read" and namespace RWEDC the result is a
	 * SAMLAction element with data="read" and namespace="RWEDC".
	 */
	public Element toXML() throws InvalidObjectException {
		Element e = new Element(XML_ELEMENT_NAME);

		if(data!=null) {
			e.setAttribute(DATA, data);
			if(namespace!=null) e.setAttribute("namespace", namespace.name());
		} else {
			throw new InvalidObjectException(InvalidObjectException.Reason.ACTION_DATA);
		}

		return e;
	}

	/**
	 * A missing data attribute is accepted here and leaves data null, unlike toXML, which rejects
	 * that state.
	 */
	public static Action fromXML(Element e) {
		if(!e.getName().equals(XML_ELEMENT_NAME)) {
			throw new IllegalArgumentException("Element name does not match: " + e.getName());
		}

		Action action = new Action();
		action.setData(e.getAttributeValue(DATA));
		if(e.getAttribute(NAMESPACE)!=null) action.setNamespace(Namespace.valueOf(e.getAttributeValue(NAMESPACE)));

		return action;
	}

	@Override
	public String toString() {
		return this.namespace == null ? GHMessages.Action_actionUndefined : MessageFormat.format(GHMessages.Action_action, this.namespace.name());
	}
	
	public void saveState(Config config) {
		if(data!=null) config.set(DATA, data);
		if(namespace!=null) config.set(NAMESPACE, namespace.name());
	}

	/**
	 * A missing data key sets data to null. A missing namespace key leaves the current namespace
	 * as it was.
	 */
	public void restoreState(Config config) {
		setData(config.getString(DATA, null));
		String ns = config.getString(NAMESPACE, null);
		if(ns!=null) setNamespace(Namespace.valueOf(ns));
	}
}
