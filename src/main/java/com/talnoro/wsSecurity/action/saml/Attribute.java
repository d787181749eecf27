/*
 * Models one SAML attribute: a name and a namespace, an optional QName type, a lifetime and one or
 * more string values. toXML and fromXML map it to a SAMLAttribute element with Value children.
 * saveState and restoreState map it to a Config whose values sit in repeated child configs.
 * AttributeStatement drives both pairs for each of its attributes, and only toXML checks the
 * required fields and the lifetime's sign.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.wsSecurity.action.saml.InvalidObjectException.Reason;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.jdom2.Element;

public class Attribute {

	/**
	 * Defaults to 0. toXML rejects a negative value, while saveState stores it as "0".
	 */
	private long lifetime = 0;
	private String name;
	private String namespace;
	private QName type;
	private Collection<String> values;


	public static final String XML_ELEMENT_NAME = "SAMLAttribute";

	/**
	 * These are Config keys only and differ from the XML attribute names used by toXML and
	 * fromXML.
	 */
	private static final String VALUE     = "value";
	private static final String VALUES    = "att_value";
	private static final String PREFIX    = "prefix";
	private static final String TYPE_NAMESPACE   = "type_ns";
	private static final String LOCALPART = "local";
	private static final String NAMESPACE = "namespace";
	private static final String NAME      = "name";
	private static final String LIFETIME  = "lifetime";


	public long getLifetime() {
		return lifetime;
	}
	public void setLifetime(long lifetime) {
		this.lifetime = lifetime;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNamespace() {
		return namespace;
	}
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	public QName getType() {
		return type;
	}
	public void setType(QName type) {
		this.type = type;
	}
	public Collection<String> getValues() {
		return values;
	}
	public void setValues(Collection<String> values) {
		this.values = values;
	}


	public Element toXML() throws InvalidObjectException {
		Element e = new Element(XML_ELEMENT_NAME);

		// The lifetime is always written: a positive value as it is, zero as "0". A negative one,
		// for example -5, throws TIME_TO_LIVE_NEGATIVE.
		if (lifetime > 0) {
			e.setAttribute("lifetime", String.valueOf(lifetime));
		}
		else if (lifetime < 0) {
			throw new InvalidObjectException(Reason.TIME_TO_LIVE_NEGATIVE);
		}
		else {
			e.setAttribute("lifetime", "0");
		}

		if (name == null) {
			throw new InvalidObjectException(Reason.ATTRIBUTE_NAME);
		}
		e.setAttribute("name", name);

		if (namespace == null) {
			throw new InvalidObjectException(Reason.ATTRIBUTE_NAMESPACE);
		}
		e.setAttribute("namespace", namespace);

		// QName returns "" rather than null for an unset prefix or namespace, so all three
		// attributes are written together, and fromXML then takes its three-argument branch.
		if (type != null) {
			e.setAttribute("type-local", type.getLocalPart());
			e.setAttribute("type-namespace", type.getNamespaceURI());
			e.setAttribute("type-prefix", type.getPrefix());
		}

		// At least one value is required. Each value becomes a Value child in iteration order.
		if (values == null || values.size() <= 0) {
			throw new InvalidObjectException(Reason.ATTRIBUTE_VALUES);
		}
		for (String val : values) {
			e.addContent(new Element("Value").setText(val)); //$NON-NLS-1$
		}

		return e;
	}


	public static Attribute fromXML(Element e) {
		if (!e.getName().equals(XML_ELEMENT_NAME)) {
			throw new IllegalArgumentException(new StringBuilder("Element name does not match: ").append(e.getName()).toString()); //$NON-NLS-1$
		}

		Attribute a = new Attribute();

		// The lifetime attribute is required here: a missing one makes parseLong throw
		// NumberFormatException.
		a.setLifetime(Long.parseLong(e.getAttributeValue("lifetime"))); //$NON-NLS-1$

		a.setName(e.getAttributeValue("name")); //$NON-NLS-1$
		a.setNamespace(e.getAttributeValue("namespace")); //$NON-NLS-1$

		String typeLP = e.getAttributeValue("type-local"); //$NON-NLS-1$
		String typeNS = e.getAttributeValue("type-namespace"); //$NON-NLS-1$
		String typePR = e.getAttributeValue("type-prefix"); //$NON-NLS-1$
		if (typeLP != null) {
			if (typePR == null) {
				if (typeNS == null) {
					a.setType(new QName(typeLP));
				}
				else {
					a.setType(new QName(typeNS, typeLP));
				}
			}
			else {
				a.setType(new QName(typeNS, typeLP, typePR));
			}
		}

		// Values stay null when there are no Value children, so toXML on the result throws
		// ATTRIBUTE_VALUES.
		if (e.getChildren("Value") != null) {
			for (Object obj : e.getChildren("Value")) {
				if (a.getValues() == null) {
					a.setValues(new ArrayList<String>());
				}
				a.getValues().add(((Element)obj).getText());
			}
		}

		return a;
	}


	@Override
	public String toString() {
		String rv = "Attribute :: "; //$NON-NLS-1$
		if (name != null) {
			rv += "[" + name + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return rv;
	}



	public void saveState(Config config) {
		// Unlike toXML, this throws nothing: zero and negative lifetimes are both saved as "0".
		if (lifetime > 0) {
			config.set(LIFETIME, String.valueOf(lifetime));
		}
		else {
			config.set(LIFETIME, "0");
		}

		if (name != null) {
			config.set(NAME, name);
		}
		if (namespace != null) {
			config.set(NAMESPACE, namespace);
		}
		if (type != null) {
			config.set(LOCALPART, type.getLocalPart());
			config.set(TYPE_NAMESPACE, type.getNamespaceURI());
			config.set(PREFIX, type.getPrefix());
		}

		// Each value goes in its own att_value child under the value key, which restoreState reads
		// back.
		if (values != null && values.size() > 0) {
			for (String val : values) {
				Config valCFG = new SimpleXMLConfig(VALUES);
				valCFG.set(VALUE, val);
				config.addChild(valCFG);
			}
		}
	}

	/**
	 * Keeps the current lifetime when the key is missing. Values are appended to any already
	 * present, and null entries are skipped.
	 */
	public void restoreState(Config config) {
		String lifetimeStr = config.getString(LIFETIME, null);
		if (lifetimeStr != null) {
			setLifetime(Long.parseLong(lifetimeStr));
		}

		setName(config.getString(NAME, null));
		setNamespace(config.getString(NAMESPACE, null));

		String typeLP = config.getString(LOCALPART, null);
		String typeNS = config.getString(TYPE_NAMESPACE, null);
		String typePR = config.getString(PREFIX, null);
		if (typeLP != null) {
			if (typePR == null) {
				if (typeNS == null) {
					setType(new QName(typeLP));
				}
				else {
					setType(new QName(typeNS, typeLP));
				}
			}
			else {
				setType(new QName(typeNS, typeLP, typePR));
			}
		}

		Iterator<Config> iter = config.getChildrenCalled(VALUES).iterator();
		while (iter.hasNext()) {
			Config valueCfg = iter.next();
			String value = valueCfg.getString(VALUE, null);
			if (value != null) {
				if (getValues() == null) {
					setValues(new ArrayList<String>());
				}
				getValues().add(value);
			}
		}
	}
}
