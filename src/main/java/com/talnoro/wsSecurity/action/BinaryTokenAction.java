/*
 * Binary token action that holds a keystore alias and the id of the element it generates. It reads
 * the alias from an XML attribute and saves it next to the keystore entry written by
 * CryptoSecurityAction.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;

import org.jdom2.Attribute;

public class BinaryTokenAction extends CryptoSecurityAction implements ElementGenerator {

	public static final String TYPE = "binary";
	private String alias;
	private String generatedElementId;
	
	public BinaryTokenAction() {
		super(Type.BinaryToken);
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
	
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
		// Only "alias" is handled here; other names go to the parent, whose result tells the
		// caller whether the attribute was recognised.
		if(attr.getName().equals("alias")) { //$NON-NLS-1$
			setAlias(attr.getValue());
		} else {
			return super.setFromAttribute(attr);
		}
		return true;
	}

	@Override
	public String getType() { return TYPE; }

	@Override
	protected Config saveState(Config parent) {
		Config config = super.saveState(parent);
		config.set("alias", getAlias()); //$NON-NLS-1$
		return config;
	}
}
