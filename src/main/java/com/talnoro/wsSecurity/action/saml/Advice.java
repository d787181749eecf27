/*
 * Models SAML advice of one of three kinds: a text value, a nested Assertion, or a W3C DOM
 * element. The type field chooses which of the three fields is used. toXML and fromXML convert to
 * and from a SAMLAdvice jdom element with a type attribute, crossing between jdom and W3C DOM for
 * the element kind. saveState and restoreState keep the same choice in a Config, and fields
 * outside the current type are not written.
 */
package com.talnoro.wsSecurity.action.saml;

import com.talnoro.config.Config;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.DOMBuilder;
import org.jdom2.output.DOMOutputter;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Advice {
	public enum Type  {
		VALUE,
		ASSERTION,
		ELEMENT
	}

	private Type type = Type.VALUE;
	private String value;
	private Assertion assertion;
	private Element element;

	public static final String XML_ELEMENT_NAME = "SAMLAdvice";
	private static final String ELEMENT = "element";
	private static final String ADVICE_TYPE = "type";
	private static final String VALUE_NAME = "value";

	public Advice() {
	}

	public Advice(Type type) {
		this.type = type;
	}

	public Assertion getAssertion() {
		return assertion;
	}

	public void setAssertion(Assertion assertion) {
		this.assertion = assertion;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public org.jdom2.Element toXML() throws InvalidObjectException {
		org.jdom2.Element e = new org.jdom2.Element(XML_ELEMENT_NAME);
		e.setAttribute(ADVICE_TYPE, type.name());

		switch(type) {
		case VALUE:
			e.setText(value);
			break;
		case ASSERTION:
			e.addContent(assertion.toXML());
			break;
		case ELEMENT:
			// The W3C element is turned into a jdom copy and detached so it has no parent when
			// added here.
			e.addContent(new DOMBuilder().build(element).detach());
			break;
		}

		return e;
	}

	public static Advice fromXML(org.jdom2.Element e) {
		if(!e.getName().equals(XML_ELEMENT_NAME)) {
			throw new IllegalArgumentException("Element name does not match: " + e.getName());
		}

		Advice advice = new Advice();
		advice.setType(Type.valueOf(e.getAttributeValue(ADVICE_TYPE)));

		switch(advice.getType()) {
		case VALUE:
			advice.setValue(e.getText());
			break;
		case ASSERTION:
			advice.setAssertion(Assertion.fromXML(e.getChild("SAMLAssertion")));
			break;
		case ELEMENT:
			// Zero children are rejected as well as several. The single child is detached, which
			// removes it from e, and made the root of a new Document that DOMOutputter turns into
			// W3C DOM.
			if(e.getChildren().size() != 1) throw new IllegalArgumentException("Too many children in element");
			Document doc = new Document();
			doc.setRootElement(e.getChildren().get(0).detach());

			try {
				Element element = new DOMOutputter().output(doc).getDocumentElement();
				removeDuplicateNamespaceAttrs(element);
				advice.setElement(element);
			} catch (JDOMException e1) {
				throw new IllegalArgumentException("Failed to parse enclosed element.");
			}
			break;
		}

		return advice;
	}

	/**
	 * Walks the tree depth-first, dropping attributes whose name starts with xmlns and whose value
	 * equals that element's own namespace URI. For {urn:a}root with xmlns="urn:a" and
	 * xmlns:b="urn:b", only the first is removed. Indices run downward so a removal never shifts
	 * an attribute not yet checked.
	 */
	private static void removeDuplicateNamespaceAttrs(Element element) {
		String uri = element.getNamespaceURI();

		for(int i = element.getAttributes().getLength()-1; i>=0; i--) {
			Attr attr = (Attr)element.getAttributes().item(i);
			if(attr.getValue().equals(uri) && attr.getName().startsWith("xmlns")) {
				element.removeAttributeNode(attr);
			}
		}

		NodeList children = element.getChildNodes();
		for(int i=0; i<children.getLength(); i++) {
			if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				removeDuplicateNamespaceAttrs((Element)children.item(i));
			}
		}
	}

	@Override
	public String toString() {
		String returnString;

		switch(type) {
		case VALUE:
			// A 25-character value shows its first 20 characters followed by "...".
			if(value == null) 
				returnString = "String Value Advice :: Text = <undefined>";
			else if(value.length() > 20) 
				returnString = "String Value Advice :: Text = " + value.substring(0,20)+"...";
			else
				returnString = "String Value Advice :: Text = " + value;
			break;
		case ASSERTION:
			returnString = "Assertion Advice :: Issuer = " + ((assertion == null || assertion.getIssuer() == null) ? "<undefined>" : assertion.getIssuer());
			break;
		case ELEMENT:
			returnString = "XML Element Advice :: Namespace URI = " + ((element == null || element.getNamespaceURI() == null) ? "<undefined>" : element.getNamespaceURI());
			break;
		default:
			returnString = "UNKNOWN ADVICE";
			break;
		}

		return returnString;
	}
	
	public void restoreState(Config config) {
		// With no type key nothing changes. A missing value restores as an empty string, and a
		// missing element string leaves the element as it was.
		String type = config.getString(ADVICE_TYPE, null);
		
		if(type != null) {
			setType(Advice.Type.valueOf(type));
			
			switch(getType()) {
			case VALUE:
				setValue(config.getString(VALUE_NAME, ""));
				break;
			case ASSERTION:
				Assertion assertion = new Assertion();
				assertion.restoreState(config);
				setAssertion(assertion);
				break;
			case ELEMENT:
				String xml = config.getString(ELEMENT, null);
				if(xml != null) setElement(SAMLUtils.stringToElementEatThrowable(xml));
				break;
			}
		}
	}

	public void saveState(Config config) {
		config.set(ADVICE_TYPE, getType().name());
		
		switch(type) {
		case VALUE:
			config.set(VALUE_NAME, getValue());
			break;
		case ASSERTION:
			Assertion assertion = getAssertion();
			// The assertion writes into this same config, which restoreState relies on when it
			// rebuilds one. A null assertion saves only the type.
			if(assertion != null) assertion.saveState(config);
			break;
		case ELEMENT:
			config.set(ELEMENT, SAMLUtils.elementToStringEatThrowable(getElement()));
			break;
		}
	}
}
