/*
 * Holds settings for checking a signature: a certificate alias, an integer key identifier type and
 * a symmetric key. setFromAttribute handles the alias and the key identifier type itself and hands
 * every other attribute name to the parent. saveState writes those two values after the parent's
 * state.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;

public class ValidateSignatureAction extends CryptoSecurityAction {
	private String certificateAlias;
	private int keyIdentifierType;
	private String symmetricKey;


	/** @see SecurityAction.Type  */
	public ValidateSignatureAction() {
		super(SecurityAction.Type.Decrypt);
	}

	/**
	 * Lets code in this package pick the action type instead of the one the public constructor
	 * passes.
	 */
	ValidateSignatureAction(SecurityAction.Type type){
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

	public String getSymmetricKey() {
		return symmetricKey;
	}

	public void setSymmetricKey(String symmetricKey) {
		this.symmetricKey = symmetricKey;
	}

	@Override
	public boolean setFromAttribute(Attribute attr) throws Exception {
		if(attr.getName().equals("certificateAlias")) {
			setCertificateAlias(attr.getValue());
		} else if(attr.getName().equals("keyIdentifierType")) {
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
	public String getType() {
		return "validateSignature";
	}

	@Override
	protected Config saveState(Config config) {
		config = super.saveState(config);

		config.set("certificateAlias", getCertificateAlias());
		// An action that was never given a key identifier type saves 0, the int field's default.
		config.set("keyIdentifierType", getKeyIdentifierType());

		return config;
	}

}
