/*
 * Settings for encrypting a message: a certificate alias, int algorithm and key identifier type, a
 * key-transport algorithm URI, the generated element id, and four optional part collections, each
 * gated by its own enabled flag. setFromAttribute parses the scalar settings from XML attributes.
 * hasPartsToEncrypt checks whether the body or any enabled part list would be encrypted. saveState
 * writes the scalar settings after the keystore entry. The part collections and flags are set only
 * through their setters.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;
import com.talnoro.utils.PairValue;
import com.talnoro.xml.QName;

import java.util.Collection;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;

public class EncryptBodyAction extends CryptoSecurityAction implements ElementGenerator {

	private String certificateAlias;
	private int algorithm;
	private int keyIdentifierType;
	/**
	 * Default key-transport URI, kept unless setKeyEncryptionAlgorithm replaces it; saveState
	 * writes it, but setFromAttribute never reads it.
	 */
	private String keyEncryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
	private String generatedElementId = null;
	/**
	 * The part collections are stored as passed in and may stay null; hasPartsToEncrypt treats
	 * null the same as empty.
	 */
	private Collection<PairValue<String, String>> m_tokensToEncrypt;
	private Collection<String> m_addressesToEncrypt;
	private Collection<QName> m_headersToEncrypt;
    private Collection<QName> m_bodyFieldsToEncrypt;
    private boolean m_encryptBody;
    private boolean tokensEnabled;
    private boolean addressingEnabled;
    private boolean headersEnabled;
    private boolean bodyFiledsEnabled;

	public EncryptBodyAction() {
		super(Type.EncryptBody);
	}

	/**
	 * Package-private so EncryptPartAction can reuse all these settings under Type.EncryptPart.
	 */
	EncryptBodyAction(Type type) {
		super(type);
	}

	public String getCertificateAlias() {
		return certificateAlias;
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}

	public int getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}
	
	public int getKeyIdentifierType() {
		return keyIdentifierType;
	}

	public void setKeyIdentifierType(int keyIdentifierType) {
		this.keyIdentifierType = keyIdentifierType;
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
		if(attr.getName().equals("certificateAlias")) { //$NON-NLS-1$
			setCertificateAlias(attr.getValue());
		} else if (attr.getName().equals("algorithm")) { //$NON-NLS-1$
			try {
				setAlgorithm(attr.getIntValue());
			} catch (DataConversionException e) {
				throw new Exception("algorithm should be an integer; was '" + attr.getValue() + "'");
			}
		} else if (attr.getName().equals("keyIdentifierType")) {
			try {
				setKeyIdentifierType(attr.getIntValue());
			} catch (DataConversionException e){
				throw new Exception("keyIdentifierType should be an integer; was '" + attr.getValue() + "'");
			}
		} else {
			// Unrecognised names fall through to CryptoSecurityAction, which handles only
			// keyStoreName and returns false for anything else.
			return super.setFromAttribute(attr);
		}
		return true;
	}

    /**
     * @return collection of token value pairs to encrypt
     */
    public Collection<PairValue<String, String>> getTokensToEncrypt(){
        return m_tokensToEncrypt;
    }

    public void setTokensToEncrypt(Collection<PairValue<String, String>> tokensToEncrypt){
        m_tokensToEncrypt = tokensToEncrypt;
    }

    /**
     * @return collection of addresses to encrypt
     */
    public Collection<String> getAddressesToEncrypt(){
        return m_addressesToEncrypt;
    }

    public void setAddressesToEncrypt(Collection<String> addressesToEncrypt){
    	m_addressesToEncrypt = addressesToEncrypt;
    }

	/**
	 * @return collection containing QNames of headers to encrypt
	 */
	public Collection<QName> getSOAPHeadersToEncrypt() {
		return m_headersToEncrypt;
	}

	public void setSOAPHeadersToEncrypt(Collection<QName> headersToEncrypt){
	    m_headersToEncrypt = headersToEncrypt;
	}

    /**
     * @return collection containing QNames of body fields to encrypt
     */
    public Collection<QName> getBodyFieldsToEncrypt() {
        return m_bodyFieldsToEncrypt;
    }

    public void setBodyFieldsToEncrypt(Collection<QName> bodyFieldsToEncrypt){
        m_bodyFieldsToEncrypt = bodyFieldsToEncrypt;
    }

	/**
	 * When true, hasPartsToEncrypt returns true whatever the part collections hold.
	 */
	public boolean isEncryptBody() {
		return m_encryptBody;
	}

	public void setEncryptBody(boolean encryptBody) {
		m_encryptBody = encryptBody;
	}

	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	public void setKeyEncryptionAlgorithm(String keyEncryptionAlgorithm) {
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
	}

	public boolean isTokensEnabled() {
		return tokensEnabled;
	}

	public void setTokensEnabled(boolean tokensEnabled) {
		this.tokensEnabled = tokensEnabled;
	}

	public boolean isAddressingEnabled() {
		return addressingEnabled;
	}

	public void setAddressingEnabled(boolean addressingEnabled) {
		this.addressingEnabled = addressingEnabled;
	}

	public boolean isHeadersEnabled() {
		return headersEnabled;
	}

	public void setHeadersEnabled(boolean headersEnabled) {
		this.headersEnabled = headersEnabled;
	}

	public boolean isBodyFieldsEnabled() {
		return bodyFiledsEnabled;
	}

	public void setBodyFiledsEnabled(boolean bodyFiledsEnabled) {
		this.bodyFiledsEnabled = bodyFiledsEnabled;
	}

	// true if the body or any enabled, non-empty part collection is to be encrypted
	public boolean hasPartsToEncrypt()
	{
		// False only when the body flag is off and every part group is disabled, null or empty.
		// For example, headersEnabled true with one QName gives true, while headersEnabled false
		// with the same QName still gives false.
		if (
				   !m_encryptBody
				&&
			   (    (addressingEnabled == false)
				 || (m_addressesToEncrypt == null)
				 || (m_addressesToEncrypt.size() == 0)
				)

			&&
			   (    (tokensEnabled == false)
					|| (m_tokensToEncrypt == null)
					|| (m_tokensToEncrypt.size() == 0)
			   )
			   		   
			&&
			   (    (headersEnabled == false)
				 || (m_headersToEncrypt == null)
				 || (m_headersToEncrypt.size() == 0)
				)

			&&
			   (    (bodyFiledsEnabled == false)
					|| (m_bodyFieldsToEncrypt == null)
					|| (m_bodyFieldsToEncrypt.size() == 0)
			   )
		)
		{
			return false;
		}
		
		return(true);
	}
	
	@Override
	public String getType(){ return "encryptBody"; } //$NON-NLS-1$
	
	@Override
	protected Config saveState(Config parent) {
		Config config = super.saveState(parent);
		config.set("certificateAlias", getCertificateAlias()); //$NON-NLS-1$
		config.set("algorithm", getAlgorithm() + ""); //$NON-NLS-1$ //$NON-NLS-2$
		config.set("keyIdentifierType", getKeyIdentifierType());
		// Readers of the saved config must look this value up under keyEncryptionAgorithm, the key
		// written here.
		config.set("keyEncryptionAgorithm", getKeyEncryptionAlgorithm());
		return config;
	}
}
