/*
 * Base for actions that need a keystore. It holds the keystore name, which defaults to "Keystore",
 * reads it from the keyStoreName attribute, and saves and restores it under the config key
 * keyStore.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;

import org.jdom2.Attribute;

public abstract class CryptoSecurityAction extends SecurityAction {

	private String keyStoreName = "Keystore"; //$NON-NLS-1$

	protected CryptoSecurityAction(Type type) {
		super(type);
	}

	public String getKeyStoreName() {
		return keyStoreName;
	}

	public void setKeyStoreName(String keyStoreName) {
		this.keyStoreName = keyStoreName;
	}

	@Override
	public boolean setFromAttribute(Attribute attr) throws Exception {
		if(attr.getName().equals("keyStoreName")) { //$NON-NLS-1$
			setKeyStoreName(attr.getValue());
		} else {
			// Returning false lets subclasses that chain here report unknown attributes as not
			// handled.
			return false;
		}
		return true;
	}
	
	@Override
	protected Config saveState(Config parent) {
		parent.set("keyStore", getKeyStoreName()); //$NON-NLS-1$
		return parent;
	}

	protected void restoreState(Config config) {
		setKeyStoreName(config.getString("keyStore")); //$NON-NLS-1$
	}
}
