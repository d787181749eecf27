/*
 * Turns the package's own SAML model objects (assertions, statements, conditions, advice,
 * subjects) into OpenSAML objects and can sign the assertions it builds. generateAssertion is the
 * entry point: it fills in times and issuer, then hands each piece of advice, each condition and
 * each statement to the matching generate method. Statement converters build their subject through
 * generateSubject. Nested assertions found in advice or authorization evidence go back through
 * generateAssertion. The keystore map and URL transformer are fixed at construction and shared by
 * signing and KeyInfo building; non-blank keystore names pass through the transformer before every
 * map lookup.
 */
package com.talnoro.wsSecurity;

import com.talnoro.utils.StringUtils;
import com.talnoro.wsSecurity.action.saml.Action;
import com.talnoro.wsSecurity.action.saml.Advice;
import com.talnoro.wsSecurity.action.saml.Assertion;
import com.talnoro.wsSecurity.action.saml.Attribute;
import com.talnoro.wsSecurity.action.saml.AttributeStatement;
import com.talnoro.wsSecurity.action.saml.AudienceRestrictionCondition;
import com.talnoro.wsSecurity.action.saml.AuthenticationStatement;
import com.talnoro.wsSecurity.action.saml.AuthorityBinding;
import com.talnoro.wsSecurity.action.saml.AuthorizationDecisionStatement;
import com.talnoro.wsSecurity.action.saml.Condition;
import com.talnoro.wsSecurity.action.saml.DoNotCacheCondition;
import com.talnoro.wsSecurity.action.saml.NameIdentifier;
import com.talnoro.wsSecurity.action.saml.SAMLUtils;
import com.talnoro.wsSecurity.action.saml.Statement;
import com.talnoro.wsSecurity.action.saml.SubjectStatement;

import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.bouncycastle.crypto.CryptoException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.DOMBuilder;
import org.jdom2.output.DOMOutputter;
import org.opensaml.SAMLAction;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLAuthorityBinding;
import org.opensaml.SAMLAuthorizationDecisionStatement;
import org.opensaml.SAMLCondition;
import org.opensaml.SAMLDoNotCacheCondition;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLSignedObject;
import org.opensaml.SAMLStatement;
import org.opensaml.SAMLSubject;

/**
 * Class used to convert gh* SAML objects into SAML library objects.
 *
 */
public class SAMLGenerator {
	/**
	 * Built once from the SecurityInfo array by SAMLUtils.buildSecurityInfoMap and only read
	 * afterwards, by generateAssertion for signing and by generateSubject for KeyInfo
	 * certificates.
	 */
	private final Map<String, SecurityInfo> infoMap;
	/**
	 * Applied to each non-blank keystore name before it is looked up in infoMap, so map keys must
	 * match the transformed form.
	 */
	private final KeystoreURLTransformer urlTranformer;

	/**
	 * Creates a new instance of this class.
	 * @param info the keystore info to use when generating signatures
	 * @param urlTranformer the transformer applied to keystore names before lookup
	 */
	private SAMLGenerator(SecurityInfo[] info, KeystoreURLTransformer urlTranformer) {
		this.infoMap = SAMLUtils.buildSecurityInfoMap(info);
		this.urlTranformer = urlTranformer;
	}

	/**
	 * Each call builds a separate instance with its own map, so instances share no state.
	 */
	public static SAMLGenerator getInstance(SecurityInfo[] info, KeystoreURLTransformer urlTranformer) {
		return new SAMLGenerator(info, urlTranformer);
	}

    /**
     * Converts an Assertion into a SAMLAssertion.
     * @param assertion the ghc assertion
     * @return the library assertion
     */
    public SAMLAssertion generateAssertion(Assertion assertion) throws CryptoException, FileNotFoundException,
            NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, SAMLException, WSSecurityException {

        SAMLAssertion sa = new SAMLAssertion();
        // The issue instant is the clock at conversion time, so converting the same Assertion
        // twice gives two different instants.
        sa.setIssueInstant(new Date());
        sa.setIssuer(assertion.getIssuer());
        sa.setMinorVersion(assertion.getMinorVersion());

        // Without a validity period, neither NotBefore nor NotOnOrAfter is set on the result.
        if (assertion.getValidityPeriod() != null) {
            if (assertion.getValidityPeriod().isUseRelativeValues()) {
                // A negative count such as -1 leaves this bound unset; otherwise it is counted
                // back from now, e.g. 300 gives a NotBefore five minutes before the call.
                if (assertion.getValidityPeriod().getNumSecondsBefore() > -1) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.SECOND, -1 * assertion.getValidityPeriod().getNumSecondsBefore());
                    sa.setNotBefore(cal.getTime());
                }

                // Counted forward from now, e.g. 600 gives a NotOnOrAfter ten minutes after the
                // call; 0 gives the current instant.
                if (assertion.getValidityPeriod().getNumSecondsAfter() > -1) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.SECOND, assertion.getValidityPeriod().getNumSecondsAfter());
                    sa.setNotOnOrAfter(cal.getTime());
                }

            } else {
                // Absolute dates are copied as they are, including any null values.
                sa.setNotBefore(assertion.getValidityPeriod().getNotBefore());
                sa.setNotOnOrAfter(assertion.getValidityPeriod().getNotOnOrAfter());
            }
        }

        // Advice, conditions and statements are all added before signing, so every part is in
        // place when the signature is computed at the end.
        if (assertion.getAdvice() != null) {
            for (Advice advice : assertion.getAdvice()) {
                sa.addAdvice(generateAdvice(advice));
            }
        }

        if (assertion.getConditions() != null) {
            for (Condition condition : assertion.getConditions()) {
                sa.addCondition(generateCondition(condition));
            }
        }

        if (assertion.getStatements() != null) {
            for (Statement statement : assertion.getStatements()) {
                // generateStatement returns null for statement kinds it does not recognise, and
                // that null is passed on here.
                sa.addStatement(generateStatement(statement));
            }
        }

        if (assertion.getKeystoreName() != null) {
        	String keyStoreName = assertion.getKeystoreName();
        	// Blank names skip the transformer and are looked up exactly as given.
        	if (!StringUtils.isBlankOrNull(keyStoreName)){
        		keyStoreName = urlTranformer.transformURL(keyStoreName);
        	}

            SecurityInfo myInfo = infoMap.get(keyStoreName);
            if (myInfo == null) {
                // The message reports the name as written in the assertion, not the transformed
                // name that was actually looked up.
                throw new RuntimeException(
                        "Referenced Keystore Name: " + assertion.getKeystoreName() + " does not exist");
            }
            // The alias password is passed in its stored form; signSAMLObject decrypts it before
            // use.
            signSAMLObject(sa,
                    myInfo,
                    SecurityUtils.findSignatureAlgorithm(assertion.getSignatureAlgorithm(), true),
                    assertion.getKeystoreAlias(),
                    assertion.getKeystoreAliasPassword(),
                    assertion.isIncludePublicKey());
        }

        return sa;
    }

    /**
     * Converts a Statement into a SAMLStatement.
     * @param stmt the statement to convert
     * @return the converted statement
     */
    public SAMLStatement generateStatement(Statement stmt) throws CryptoException, FileNotFoundException,
            NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, SAMLException, WSSecurityException {
        // Dispatches on the runtime type; any other Statement subtype yields null.
        if (stmt instanceof AttributeStatement) {
            return generateAttributeStatement((AttributeStatement) stmt);
        } else if (stmt instanceof AuthenticationStatement) {
            return generateAuthenticationStatement((AuthenticationStatement) stmt);
        } else if (stmt instanceof AuthorizationDecisionStatement) {
            return generateAuthorizationDecisionStatement((AuthorizationDecisionStatement) stmt);
        }

        return null;
    }

    /**
     * Converts an AuthenticationStatement into a SAMLAuthenticationStatement.
     * @param stmt the statement to convert
     * @return the converted statement
     */
    public SAMLAuthenticationStatement generateAuthenticationStatement(AuthenticationStatement stmt) throws SAMLException,
            WSSecurityException {
        SAMLAuthenticationStatement sas = new SAMLAuthenticationStatement();
        sas.setSubject(generateSubject(stmt));
        // The authentication instant is the time of conversion, not a value carried by the
        // statement.
        sas.setAuthInstant(new Date());
        if (stmt.getAuthenticationMethod() != null) {
            sas.setAuthMethod(stmt.getAuthenticationMethod().getValue());
        }

        if (stmt.getAuthorityBindings() != null) {
            for (AuthorityBinding binding : stmt.getAuthorityBindings()) {
                sas.addBinding(generateAuthorityBinding(binding));
            }
        }

        // IP and DNS are copied without checks, so null values pass straight through.
        sas.setSubjectIP(stmt.getIpAddress());
        sas.setSubjectDNS(stmt.getDnsAddress());

        return sas;
    }

    /**
     * Converts an AuthorityBinding into a SAMLAuthorityBinding.
     * @param binding the binding to convert
     * @return the converted binding
     */
    public SAMLAuthorityBinding generateAuthorityBinding(AuthorityBinding binding) {
        SAMLAuthorityBinding sab = new SAMLAuthorityBinding();
        sab.setLocation(binding.getLocation());
        // The model's protocol value becomes the library's binding field.
        sab.setBinding(binding.getProtocol());
        sab.setAuthorityKind(binding.getKind());

        return sab;
    }

    /**
     * Converts an AuthorizationDecisionStatement into a SAMLAuthorizationDecisionStatement.
     * @param stmt the statement to convert
     * @return the converted statement
     */
    public SAMLAuthorizationDecisionStatement generateAuthorizationDecisionStatement(AuthorizationDecisionStatement stmt)
            throws CryptoException, FileNotFoundException, NoSuchAlgorithmException, UnrecoverableKeyException,
            KeyStoreException, SAMLException, WSSecurityException {
        SAMLAuthorizationDecisionStatement sads = new SAMLAuthorizationDecisionStatement();
        sads.setSubject(generateSubject(stmt));
        // A null decision leaves the library's decision unset instead of reaching
        // generateDecision.
        if (stmt.getDecision() != null) {
            sads.setDecision(generateDecision(stmt.getDecision()));
        }

        sads.setResource(stmt.getResourceURI());

        if (stmt.getActions() != null) {
            for (Action action : stmt.getActions()) {
                sads.addAction(generateAction(action));
            }
        }

        if (stmt.getEvidence() != null) {
            // Evidence is a mixed list: Assertion entries are converted recursively, and signed if
            // they name a keystore. Every other object is handed to the library unchanged.
            for (Object ev : stmt.getEvidence()) {
                if (ev instanceof Assertion) {
                    sads.addEvidence(generateAssertion((Assertion) ev));
                } else {
                    sads.addEvidence(ev);
                }
            }
        }

        return sads;
    }

    /**
     * Converts the enum Decision into a String accepted by the SAML library: one of "Permit", "Deny", or
     * "Indeterminate".
     * @param decision the Decision to convert
     * @return the converted decision
     */
    public String generateDecision(AuthorizationDecisionStatement.Decision decision) {
        // Maps each enum constant to the exact capitalised string the library accepts; any
        // constant not listed falls to the exception.
        switch (decision) {
        case DENY:
            return "Deny";
        case INDETERMINATE:
            return "Indeterminate";
        case PERMIT:
            return "Permit";
        default:
            throw new IllegalArgumentException("Decision cannot be null.");
        }
    }

    /**
     * Converts an Action into a SAMLAction.
     * @param action the action to convert
     * @return the converted action
     */
    public SAMLAction generateAction(Action action) {
        SAMLAction sa = new SAMLAction();
        sa.setData(action.getData());
        // The namespace is optional; without it the action carries only its data.
        if (action.getNamespace() != null) {
            sa.setNamespace(action.getNamespace().getValue());
        }

        return sa;
    }

    /**
     * Converts an AttributeStatement into a SAMLAttributeStatement.
     * @param stmt the statement to convert
     * @return the converted statement
     */
    public SAMLAttributeStatement generateAttributeStatement(AttributeStatement stmt) throws SAMLException,
            WSSecurityException {
        SAMLAttributeStatement sas = new SAMLAttributeStatement();
        sas.setSubject(generateSubject(stmt));
        if (stmt.getAttributes() != null) {
            for (Attribute attr : stmt.getAttributes()) {
                sas.addAttribute(generateAttribute(attr));
            }
        }

        return sas;
    }

    /**
     * Converts an Attribute into a SAMLAttribute.
     * @param attr the attribute to convert
     * @return the converted attribute
     */
    public SAMLAttribute generateAttribute(Attribute attr) throws SAMLException {
        // Each field is copied straight across, so the library's own setters do any validation.
        SAMLAttribute attribute = new SAMLAttribute();
        attribute.setLifetime(attr.getLifetime());
        attribute.setName(attr.getName());
        attribute.setNamespace(attr.getNamespace());
        attribute.setType(attr.getType());
        attribute.setValues(attr.getValues());

        return attribute;
    }

    /**
     * Converts a generic SubjectStatement into a SAMLSubject.  This method is used by each implementation of statements
     * to convert internal subject representations into known types.
     * @param stmt the statement whose subject should be converted.
     * @return the converted subject.
     */
    public SAMLSubject generateSubject(SubjectStatement stmt) throws SAMLException, WSSecurityException {
        SAMLSubject subject = new SAMLSubject();

        if (stmt.getConfirmationData() != null) {
            // The confirmation data is wrapped in a SubjectConfirmationData element in the SAML
            // 1.0 assertion namespace, converted from DOM to JDOM on the way in.
            Element conf = new Element("SubjectConfirmationData").setNamespace(
                    Namespace.getNamespace("urn:oasis:names:tc:SAML:1.0:assertion")).addContent(
                    new DOMBuilder().build(stmt.getConfirmationData()).detach());
            // The wrapper needs its own JDOM Document so DOMOutputter can turn it back into a W3C
            // DOM; its document element is what the subject receives.
            Document doc = new Document();
            doc.setRootElement(conf.detach());

            try {
                subject.setConfirmationData(new DOMOutputter().output(doc).getDocumentElement());
            } catch (JDOMException je) {
                // The JDOM failure is rethrown as a SAMLException carrying only its message.
                throw new SAMLException("Failed to attach confirmation data: " + je.getMessage());
            }
        }

        // Always set; a statement without a name identifier still gets an empty one from
        // generateNameIdentifier.
        subject.setNameIdentifier(generateNameIdentifier(stmt.getNameIdentifier()));

        if (stmt.getConfirmationMethods() != null) {
            for (SubjectStatement.ConfirmationMethod method : stmt.getConfirmationMethods()) {
                subject.addConfirmationMethod(method.getValue());
            }
        }

        // KeyInfo is attached only when the statement names a keystore; otherwise the subject
        // carries no key material.
        if (stmt.getKeystoreName() != null) {
            org.w3c.dom.Document doc = null;
            try {
                // A fresh W3C document serves only as the owner document for the KeyInfo and
                // X509Data nodes.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.newDocument();
            } catch (Exception e) {
                throw new SAMLException("Unable to create document to store the Key Information ", e);
            }

            String keyStoreName = stmt.getKeystoreName();
        	// Same transformation rule as in generateAssertion, so blank names are looked up as
        	// given.
        	if (!StringUtils.isBlankOrNull(keyStoreName)){
        		keyStoreName = urlTranformer.transformURL(keyStoreName);
        	}

        	SecurityInfo myInfo = infoMap.get(keyStoreName);
            KeyInfo ki = new KeyInfo(doc);
            try {
                // A Merlin crypto built from the looked-up SecurityInfo resolves the certificate
                // for the statement's keystore alias.
                Crypto crypto = KeyStoreUtil.getMerlin(myInfo);
                // The certificate of the keystore alias goes into the X509Data.
                CryptoType cryptoType = new CryptoType(CryptoType.TYPE.ALIAS);
                cryptoType.setAlias(stmt.getKeystoreAlias());
                X509Certificate[] certs = crypto.getX509Certificates(cryptoType);
                X509Data certElem = new X509Data(doc);
                // Only the first certificate returned for the alias goes into the X509Data; the
                // rest of any chain is left out.
                certElem.addCertificate(certs[0]);
                ki.add(certElem);
            } catch (XMLSecurityException se) {
            	 // XML security failures are wrapped with the subject's name identifier name so
            	 // the failing subject can be identified.
            	 throw new SAMLException("Failure while obtaining public key information for subject: " +
                         stmt.getNameIdentifier().getName(), se);
            }

            // The subject receives the KeyInfo's DOM element, not the KeyInfo object itself.
            subject.setKeyInfo(ki.getElement());
        }
        return subject;
    }

    /**
     * Converts a NameIdentifier into a SAMLNameIdentifier.
     * @param nameId the name identifier to convert
     * @return the converted name identifier
     */
    public SAMLNameIdentifier generateNameIdentifier(NameIdentifier nameId) {
        SAMLNameIdentifier sni = new SAMLNameIdentifier();

        // A null name identifier yields an empty SAMLNameIdentifier rather than null.
        if (nameId != null) {
            if (nameId.getFormat() != null) {
                // The format is optional and, when present, is stored as its string value.
                sni.setFormat(nameId.getFormat().getValue());
            }

            sni.setName(nameId.getName());
            sni.setNameQualifier(nameId.getQualifier());
        }

        return sni;
    }

    /**
     * Converts a Condition into a SAMLCondition.
     * @param condition the condition to convert
     * @return the converted condition
     */
    public SAMLCondition generateCondition(Condition condition) throws SAMLException {
        // Only DoNotCache and audience-restriction conditions are converted; any other Condition
        // subtype yields null.
        if (condition instanceof DoNotCacheCondition) {
            return new SAMLDoNotCacheCondition();
        } else if (condition instanceof AudienceRestrictionCondition) {
            // The audience names are handed to the library constructor as the condition's
            // audiences.
            return new SAMLAudienceRestrictionCondition(((AudienceRestrictionCondition) condition).getNames());
        }

        return null;
    }

    /**
     * Converts the advice into the accepted advice format: a String, a SAMLAssertion, or an Element.
     * @param advice the advice to convert
     * @return the converted advice
     */
    public Object generateAdvice(Advice advice) throws CryptoException, FileNotFoundException, NoSuchAlgorithmException,
            UnrecoverableKeyException, KeyStoreException, SAMLException, WSSecurityException {
        // VALUE returns the raw string, ASSERTION recurses through generateAssertion (and may
        // sign), and ELEMENT returns the element unchanged; any other type yields null.
        switch (advice.getType()) {
        case VALUE:
            return advice.getValue();
        case ASSERTION:
            return generateAssertion(advice.getAssertion());
        case ELEMENT:
            return advice.getElement();
        default:
            return null;
        }
    }

    /**
     * Signs the given SAML object with the private key stored under alias, optionally attaching
     * that alias's certificate chain.
     */
    private void signSAMLObject(final SAMLSignedObject saml, final SecurityInfo info, final String algorithm,
            final String alias, String password, final boolean includePublicKeys) throws WSSecurityException, FileNotFoundException,
            NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, SAMLException {
        // The alias password may be stored encrypted; X_decrypt returns it in plain form, or
        // unchanged if it is not encrypted or cannot be decrypted.
        password = X_decrypt(password);

        // The keystore is loaded again from the info's file, password and type on every call, not
        // taken from SecurityInfo.getKeyStore's cached copy.
        KeyStore ks = KeyStoreUtil.loadKeyStore(info.getKeyStoreFile(), info.getKeyStorePassword().toCharArray(),
                info.getKeyStoreType());
        Collection<Certificate> certs = null;
        // The certificate chain for the alias is attached only on request; otherwise the library
        // receives a null collection.
        if (includePublicKeys) {
            certs = Arrays.asList(ks.getCertificateChain(alias));
        }
        // The private key is read with the decrypted alias password, while the keystore itself was
        // opened with the keystore password.
        saml.sign(algorithm, ks.getKey(alias, password.toCharArray()), certs);
    }

    /**
     * Decrypts text only when CryptUtils marks it as encrypted; null and plain values come back as
     * given.
     */
    private String X_decrypt(final String text) {
        if ((text != null) && CryptUtils.isEncrypted(text)) {
            try {
                return CryptUtils.decrypt(text);
            } catch (Throwable t) {
                Logger.getLogger(Assertion.class.getName()).log(Level.FINE, "Failed to decrypt keystore alias password.", t);
                return text;
            }
        } else {
            return text;
        }
    }

}
