/*
 * Narrows EncryptBodyAction to one referenced element. It adds an element id, a reference index
 * and an encryptDataOnly flag, parses them from attributes before passing other names to
 * EncryptBodyAction, and saves them after the parent's settings.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;

public class EncryptPartAction extends EncryptBodyAction implements ElementReference {

	private String elementId = null; 
	/**
	 * -1 remains until an elementRefIndex attribute or the setter supplies a value.
	 */
	private int elementReferenceIndex = -1;
	
	/**
	 * Defaults to true, so saveState writes true unless an attribute or the setter changes it.
	 */
	private boolean encryptDataOnly = true;

	public EncryptPartAction() {
		super(Type.EncryptPart);
	}

	@Override
	public String getElementId() {
		return elementId;
	}

	@Override
	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	public boolean encryptDataOnly() {
		return encryptDataOnly;
	}

	public void setEncryptDataOnly(boolean encryptDataOnly) {
		this.encryptDataOnly = encryptDataOnly;
	}
	
	@Override
	public int getElementReferenceIndex() {
		return elementReferenceIndex;
	}

	@Override
	public void setElementReferenceIndex(int elementReferenceIndex) {
		this.elementReferenceIndex = elementReferenceIndex;
	}
	
	@Override
	public boolean setFromAttribute(Attribute attr) throws Exception {
		if(attr.getName().equals("elementId")) { //$NON-NLS-1$
			setElementId(attr.getValue());
		} else if (attr.getName().equals("elementRefIndex")) {
			try {
				// A non-integer value leaves the previous index in place and raises a checked
				// Exception that quotes the raw text.
				setElementReferenceIndex(attr.getIntValue());
			} catch (DataConversionException e){
				throw new Exception("elementRefIndex should be an integer; was '" + attr.getValue() + "'");
			}
		} else if (attr.getName().equals("encryptDataOnly")) {
			try {
				// JDOM accepts true/false, yes/no, on/off or 1/0, ignoring case; any other text
				// becomes a checked Exception that quotes the value.
				setEncryptDataOnly(attr.getBooleanValue());
			} catch (DataConversionException e) {
				throw new Exception("encryptDataOnly should be a boolean; was '" + attr.getValue() + "'");
			}
		} else {
			return super.setFromAttribute(attr);
		}
		return true;
	}
	

	@Override
	protected Config saveState(Config parent) {
		Config config = super.saveState(parent);
		config.set("elementId", getElementId()); //$NON-NLS-1$
		config.set("elementRefIndex", getElementReferenceIndex());
		config.set("encryptDataOnly", encryptDataOnly());
		return config;
	}
	
}
