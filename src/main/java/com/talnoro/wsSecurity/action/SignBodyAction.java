/*
 * Holds the settings for a signing action: certificate alias and password, an algorithm index, the
 * key identifier and signing key types, and collections of message parts to sign, each with its
 * own enable flag. setFromAttribute reads its own attributes and passes the rest to
 * CryptoSecurityAction. saveState likewise chains to the superclass, then adds its keys and
 * encrypts the password. A single keyIdentifierType attribute sets both keyIdentifierType and
 * signingKeyType through the SecurityUtils constants. hasPartsToEncrypt tells whether anything at
 * all is chosen for signing.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;
import com.talnoro.utils.GeneralUtils;
import com.talnoro.utils.PairValue;
import com.talnoro.wsSecurity.SecurityUtils;
import com.talnoro.xml.QName;

import java.util.Collection;

import org.jdom2.Attribute;

/**
 * Built directly it has Type.Certificate; subclasses pass their own type through the
 * package-private constructor.
 */
public class SignBodyAction extends CryptoSecurityAction {

    /**
     * getConfiguration writes this value under the "type" key.
     */
    public static final String TYPE = "signBody";

    private String certificateAlias;
    private String password;
    /**
     * Stored by saveState as a string built with "" +.
     */
    private int algorithmIndex;
    private int keyIdentifierType;
    /**
     * Stays -1 unless a keyIdentifierReferenceIndex attribute is parsed.
     */
    private int keyIdentifierReferenceIndex = -1;

    /**
     * The four part collections are null until set, are not written by saveState, and are treated
     * as empty by hasPartsToEncrypt.
     */
    private Collection<PairValue<String, String>> tokensToSign;
    private Collection<String> addressesToSign;
    private Collection<QName> headersToSign;
    private Collection<QName> bodyFieldsToSign;
    private boolean signBody;
    private boolean useCertChains;
    /**
     * On load this is derived from the keyIdentifierType attribute rather than read directly.
     */
    private int signingKeyType;
    // The following fields are not written by saveState
    private boolean tokensEnabled;
    private boolean addressingEnabled;
    private boolean headersEnabled;
    private boolean bodyFiledsEnabled;
    private String symmetricKey;
    
    public SignBodyAction() {
        this(Type.Certificate);
    }
    
    /**
     * Package-private, so only classes in this package, such as SignPartAction, can choose a
     * different Type.
     */
    SignBodyAction(Type type) {
        super(type);
    }
    
    public String getCertificateAlias() {
        return certificateAlias;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getAlgorithmIndex() {
        return algorithmIndex;
    }

    public void setAlgorithmIndex(int algorithmIndex) {
        this.algorithmIndex = algorithmIndex;
    }

    public int getKeyIdentifierType() {
        return keyIdentifierType;
    }

    public void setKeyIdentifierType(int keyIdentifierType) {
        this.keyIdentifierType = keyIdentifierType;
    }

    
    /**
     * Setter for signingKeyType
     * @param signingKeyType - int
     */
    public void setSigningKeyType(int signingKeyType) {
		this.signingKeyType = signingKeyType;
	}
    
    /**
     * Getter for signingKeyType
     * @return int
     */
    public int getSigningKeyType() {
		return signingKeyType;
	}

	public int getKeyIdentifierReferenceIndex() {
        return keyIdentifierReferenceIndex;
    }

    public void setKeyIdentifierReferenceIndex(int keyIdentifierReferenceIndex) {
        this.keyIdentifierReferenceIndex = keyIdentifierReferenceIndex;
    }
    
    /**
     * Getter for the symmetricKey
     * @return String
     */
    public String getSymmetricKey() {
		return symmetricKey;
	}
    
    /**
     * Setter for the symmetricKey
     * @param symmetricKey - String
     */
    public void setSymmetricKey(String symmetricKey) {
		this.symmetricKey = symmetricKey;
	}
    
    @Override
    public boolean setFromAttribute(Attribute attr) throws Exception {
        // Returns true for each name matched here; any other name is left to the superclass.
        if (attr.getName().equals("certificateAlias")) {
                setCertificateAlias(attr.getValue());
        } else if (attr.getName().equals("password")) {
            try {
                // saveState writes the password encrypted; a plain value is taken as it stands.
                setPassword(GeneralUtils.getPlainTextPassword(attr.getValue()));
            } catch (Exception e) {
                throw new RuntimeException("Unable to decrypt password", e);
            }
        } else if (attr.getName().equals("algorithm")) {
            // A non-integer value raises DataConversionException, which is rethrown with the text.
            try {
                setAlgorithmIndex(attr.getIntValue());
            } catch (org.jdom2.DataConversionException de) {
                throw new Exception("algorithm should be an integer; was '" + attr.getValue() + "'");
            }
        } else if (attr.getName().equals("keyIdentifierType")) {
        	// Derive both the key identifier type and the signing key type from the stored value
            try {
                // Both values are decided together and set after the switch, so one attribute
                // always fixes both fields. The case labels must be compile-time constants, so the
                // SecurityUtils values are constants.
                int keyIdType = attr.getIntValue();
                int signingKeyType;
                // The stored value decides both fields. 7 sets both fields to 7. 123456789 sets
                // keyIdentifierType 1 and signingKeyType 123456789. 345678901 sets
                // keyIdentifierType 1 and signingKeyType 345678901. Any other value
                // keeps keyIdentifierType and sets signingKeyType 234567890.
                switch (keyIdType) {
                    case SecurityUtils.UT_SIGNING:
                        keyIdType = SecurityUtils.UT_SIGNING;
                        signingKeyType = SecurityUtils.UT_SIGNING;
                        break;
                    case SecurityUtils.SAML_SIGNING:
                        keyIdType = 1;
                        signingKeyType = SecurityUtils.SAML_SIGNING;
                        break;
                    case SecurityUtils.SYMMETRIC_SIGNING:
                        keyIdType = 1;
                        signingKeyType = SecurityUtils.SYMMETRIC_SIGNING;
                        break;
                    // An unmatched value keeps the parsed number as the key identifier type.
                    default:
                        signingKeyType = SecurityUtils.KEYSTORE_SIGNING;
                        break;
                }
                this.setKeyIdentifierType(keyIdType);
                this.setSigningKeyType(signingKeyType);
            } catch (org.jdom2.DataConversionException de) {
                throw new Exception("keyIdentifierType should be an integer; was '" + attr.getValue() + "'");
            }
        } else if (attr.getName().equals("keyIdentifierReferenceIndex")) {
            try {
                setKeyIdentifierReferenceIndex(attr.getIntValue());
            } catch (org.jdom2.DataConversionException de) {
                throw new Exception("keyIdentifierReferenceIndex should be an integer; was '" + attr.getValue() + "'");
            }
        } else {
            // Whatever the superclass returns decides whether fromElement rejects the attribute.
            return super.setFromAttribute(attr);
        }
        
        return true;
    }

    public Collection<PairValue<String, String>> getTokensToSign() {
        return tokensToSign;
    }

    public void setTokensToSign(Collection<PairValue<String, String>> tokensToSign) {
        this.tokensToSign = tokensToSign;
    }

    public Collection<String> getAddressesToSign() {
        return addressesToSign;
    }

    public void setAddressesToSign(Collection<String> addressesToSign) {
        this.addressesToSign = addressesToSign;
    }

    public Collection<QName> getSOAPHeadersToSign() {
        return headersToSign;
    }

    public void setSOAPHeadersToSign(Collection<QName> headerItems) {
        this.headersToSign = headerItems;
    }

    public Collection<QName> getBodyPartsToSign() {
        return bodyFieldsToSign;
    }

    public void setBodyFieldsToSign(Collection<QName> bodyFilds) {
        this.bodyFieldsToSign = bodyFilds;
    }

    public boolean isSignBody() {
        return signBody;
    }

    public void setSignBody(boolean signBody) {
        this.signBody = signBody;
    }

    /**
     * @return the useCertChains
     */
    public boolean isUseCertChains() {
        return this.useCertChains;
    }

    /**
     * @param useCertChains
     *            the useCertChains to set
     */
    public void setUseCertChains(boolean useCertChains) {
        this.useCertChains = useCertChains;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * @return True if tokens are enabled
     */
    public boolean isTokensEnabled() {
		return tokensEnabled;
	}
    
    /**
     * Setter for tokensEnabled
     * @param tokensEnabled - boolean
     */
    public void setTokensEnabled(boolean tokensEnabled) {
		this.tokensEnabled = tokensEnabled;
	}

    /**
     * @return True if addressing is enabled
     */
    public boolean isAddressingEnabled() {
		return addressingEnabled;
	}

    /**
     * Setter for addressingEnabled
     * @param addressingEnabled - boolean
     */
    public void setAddressingEnabled(boolean addressingEnabled) {
		this.addressingEnabled = addressingEnabled;
	}
   
    /**
     * @return true if headers are enabled otherwise false
     */
	
    public boolean isHeadersEnabled() {
		return headersEnabled;
	}
	/**
	 * Setter for headersEnabled
	 * @param headersEnabled - boolean
	 */
	public void setHeadersEnabled(boolean headersEnabled) {
		this.headersEnabled = headersEnabled;
	}
	
	public boolean isBodyFiledsEnabled() {
		return bodyFiledsEnabled;
	}

	public void setBodyFiledsEnabled(boolean bodyFiledsEnabled) {
		this.bodyFiledsEnabled = bodyFiledsEnabled;
	}

	@Override
    protected Config saveState(Config config) {
        config = super.saveState(config);
        config.set("certificateAlias", getCertificateAlias());
        // Encrypted here; setFromAttribute turns it back into plain text with
        // getPlainTextPassword.
        config.set("password", GeneralUtils.getEncryptedPassword(getPassword()));
        config.set("algorithm", "" + getAlgorithmIndex());
        // Both the adjusted keyIdentifierType and the derived signingKeyType are written as ints.
        config.set("keyIdentifierType", keyIdentifierType);
        config.set("signingKeyType", signingKeyType);
        
        config.set("certChains", isUseCertChains());
        
        return config;
    }

    /**
     * True when signBody is set, or when some enabled category has a non-empty collection; a
     * disabled category is ignored whatever it holds. For example, signBody false, headersEnabled
     * true with two headers, and the rest off gives true. If the headers collection is empty
     * instead, the result is false. && binds tighter than ||, so the ungrouped addressing test
     * behaves like the bracketed ones.
     */
    public boolean hasPartsToEncrypt() {
        return signBody || 
           (addressingEnabled && addressesToSign !=null && addressesToSign.size() > 0 ||
           (tokensEnabled && tokensToSign != null && tokensToSign.size() > 0) ||
           (headersEnabled && headersToSign != null && headersToSign.size() > 0) ||
           (bodyFiledsEnabled && bodyFieldsToSign != null && bodyFieldsToSign.size() > 0));
    }
}
