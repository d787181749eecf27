/*
 * Decryption settings: a certificate alias, a password and an int key identifier type.
 * setFromAttribute parses them from XML attributes, and saveState writes them after the keystore
 * entry from CryptoSecurityAction.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;

public class DecryptAction extends CryptoSecurityAction {

	private String certificateAlias;
	private String password;
	private int keyIdentifierType;
	
	public DecryptAction() {
		super(Type.Decrypt);
	}

	/**
	 * Package-private so code in this package can supply a different Type.
	 */
	DecryptAction(Type type) {
		super(type);
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}
	
	public int getKeyIdentifierType() {
		return keyIdentifierType;
	}

	public void setKeyIdentifierType(int keyIdentifierType) {
		this.keyIdentifierType = keyIdentifierType;
	}
	
	@Override
	public boolean setFromAttribute(Attribute attr) throws Exception {
		if(attr.getName().equals("certificateAlias")) { //$NON-NLS-1$
			setCertificateAlias(attr.getValue());
		} else if (attr.getName().equals("password")) { //$NON-NLS-1$
			try {
				setPassword(attr.getValue());
			} catch (Exception e) {
				throw new RuntimeException("Unable to decrypt password",e); //$NON-NLS-1$
			} 
		} else if (attr.getName().equals("keyIdentifierType")) {
			try {
				setKeyIdentifierType(attr.getIntValue());
			} catch (DataConversionException e) {
				throw new Exception("keyIdentifierType should be an integer; was '" + attr.getValue() + "'");
			}
		} else {
			return super.setFromAttribute(attr);
		}
		return true;
	}
	
	@Override
	public String getType(){ return "decrypt"; } //$NON-NLS-1$
	
	@Override
	protected Config saveState(Config parent) {
		Config config = super.saveState(parent);
		config.set("certificateAlias", getCertificateAlias()); //$NON-NLS-1$
		// Concatenating with an empty string writes a null password as the text null.
		config.set("password", getPassword() + ""); //$NON-NLS-1$ //$NON-NLS-2$
		config.set("keyIdentifierType", getKeyIdentifierType());
		return config;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
