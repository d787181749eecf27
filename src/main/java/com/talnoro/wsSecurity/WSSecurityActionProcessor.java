package com.talnoro.wsSecurity;

import com.talnoro.security.utils.GHSecurityException;
import com.talnoro.ltpa.LTPATokenWrapper;
import com.talnoro.ltpa.LTPAVersion;
import com.talnoro.utils.PairValue;
import com.talnoro.utils.StringUtils;
import com.talnoro.wsSecurity.action.BinaryTokenAction;
import com.talnoro.wsSecurity.action.CryptoSecurityAction;
import com.talnoro.wsSecurity.action.ElementGenerator;
import com.talnoro.wsSecurity.action.ElementReference;
import com.talnoro.wsSecurity.action.EncryptBodyAction;
import com.talnoro.wsSecurity.action.EncryptPartAction;
import com.talnoro.wsSecurity.action.IllegalReferenceException;
import com.talnoro.wsSecurity.action.LTPAAction;
import com.talnoro.wsSecurity.action.SAMLAssertionTokenAction;
import com.talnoro.wsSecurity.action.SecurityAction;
import com.talnoro.wsSecurity.action.SignBodyAction;
import com.talnoro.wsSecurity.action.SignPartAction;
import com.talnoro.wsSecurity.action.TimeStampTokenAction;
import com.talnoro.wsSecurity.action.UserNameTokenAction;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;

import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.saml.OpenSAMLUtil;
import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.apache.wss4j.common.token.BinarySecurity;
import org.apache.wss4j.common.token.X509Security;
import org.apache.wss4j.common.util.KeyUtils;
import org.apache.wss4j.common.util.UsernameTokenUtil;
import org.apache.wss4j.dom.SOAPConstants;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSConfig;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.message.WSSecEncrypt;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSAMLToken;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.message.WSSecTimestamp;
import org.apache.wss4j.dom.message.WSSecUsernameToken;
import org.apache.wss4j.dom.saml.WSSecSignatureSAML;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.apache.xml.security.Init;
import org.apache.xml.security.utils.XMLUtils;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides a convenient API for processing a SOAP document and appling a collection of
 * security actions to the document. It supports referenced elements, allowing you to sign,
 * encrypt any combination of elements within the document via a single pass. It also
 * provides support for Token Types such as Timestamp, Signature and SAML Assertions.
 *
 */
public class WSSecurityActionProcessor {

	private static final String WSA_NAMESPACE = "http://www.w3.org/2005/08/addressing";                                                //$NON-NLS-1$

	private final SOAPConstants m_soapConstants;
	private Document m_soapDocument;
	private Crypto m_crypto;

	private int keyIdentifierType = WSConstants.ISSUER_SERIAL;
	private String encryptionAlgo = "http://www.w3.org/2001/04/xmlenc#aes128-cbc"; //$NON-NLS-1$
	private String signatureAlgo = "http://www.w3.org/2000/09/xmldsig#rsa-sha1"; //$NON-NLS-1$
	private String keyEncryptionAlgo = "http://www.w3.org/2001/04/xmlenc#rsa-1_5"; //$NON-NLS-1$

	private HashMap<String, WSSecUsernameToken> utMap;
	private final Map<String, byte[]> utSaltMap = new HashMap<String, byte[]>();
	private final HashMap<String, SamlAssertionWrapper> samlMap = new HashMap<String, SamlAssertionWrapper>();

	private static final Map<String, String> KEY_ENCRYPTION_ALGOS = new HashMap<String, String>() {
		{
			// supported key transport algorithms, keyed by their lower case URI
			put("http://www.w3.org/2001/04/xmlenc#rsa-1_5".toLowerCase(), //$NON-NLS-1$
					"http://www.w3.org/2001/04/xmlenc#rsa-1_5"); //$NON-NLS-1$
			put("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p".toLowerCase(), //$NON-NLS-1$
					"http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p"); //$NON-NLS-1$
		}
	};

	private final Map<String, ElementGenerator> tokenNameGenMap = new HashMap<String, ElementGenerator>();

	private final Logger m_logger = Logger.getLogger("com.gh.ws"); //$NON-NLS-1$
	private final KeystoreURLTransformer urlTransformer;

	/**
	 * Create a new Action Processor using the provided document.
	 *
	 * @param document the SOAP message to operate against.
	 */
	public WSSecurityActionProcessor(KeystoreURLTransformer urlTransformer, Document document) {
		this( urlTransformer, document, null );
	}

	public WSSecurityActionProcessor(KeystoreURLTransformer urlExpander, Document soapDocument, Crypto crypto) {
		this.urlTransformer = urlExpander;
		this.m_soapConstants = WSSecurityUtil.getSOAPConstants( soapDocument.getDocumentElement() );
		if (WSSecurityUtil.findBodyElement( soapDocument ) == null) {
			throw new IllegalArgumentException( "Provided document does not contain a SOAP Body element." ); //$NON-NLS-1$
		}

		this.m_soapDocument = soapDocument;

		this.m_crypto = crypto;
	}


	/**
	 * Sets the default certificate store to use
	 *
	 * @param keyStoreRef
	 *            Default certificate store
	 */
	public void setCrypto( Crypto keyStoreRef ) {
		this.m_crypto = keyStoreRef;
	}

	/**
	 * Set the type of key identifier to be used. Valid types are 1, 2, 3, 7
	 * and 123456789.
	 *
	 * @param type
	 *            The type of key identifier string.
	 * @throws IllegalArgumentException Thrown if an invalid key identifier is encountered.
	 */
	public void setKeyIdentifierType( int type ) {
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 123456789:
			this.keyIdentifierType = type;
			break;
		default:
			throw new IllegalArgumentException( "Unknown key identifier: " + type ); //$NON-NLS-1$
		}
	}

	/**
	 * Set the algorithm to be used for encrypting the body content. This should
	 * be one of
	 * <ul>
	 * <li>Triple DES (tripledes-cbc)</li>
	 * <li>AES 128 (aes128-cbc)</li>
	 * <li>AES 192 (aes192-cbc)</li>
	 * <li>AES 256 (aes256-cbc)</li>
	 * </ul>
	 *
	 * @param algo
	 *            The algorithm to be used
	 * @exception IllegalArgumentException
	 *                If an unknown or unhandled algorithm is specified.
	 */
	public void setEncryptionAlgo( String algo ) {
		// so far, these are all we can handle so invoking equals here to give
		// us a quick fail for anything unhandled.
		if (algo.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) { //$NON-NLS-1$
			this.encryptionAlgo = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc"; //$NON-NLS-1$
		} else if (algo.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes128-cbc")) { //$NON-NLS-1$
			this.encryptionAlgo = "http://www.w3.org/2001/04/xmlenc#aes128-cbc"; //$NON-NLS-1$
		} else if (algo.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes192-cbc")) { //$NON-NLS-1$
			this.encryptionAlgo = "http://www.w3.org/2001/04/xmlenc#aes192-cbc"; //$NON-NLS-1$
		} else if (algo.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes256-cbc")) { //$NON-NLS-1$
			this.encryptionAlgo = "http://www.w3.org/2001/04/xmlenc#aes256-cbc"; //$NON-NLS-1$
		} else {
			throw new IllegalArgumentException( "Unknown or unhandled encryption algorithm: " + algo ); //$NON-NLS-1$
		}
	}

	/**
	 * Set the signing algorithm to be used in the signature.
	 * <ul>
	 * <li>RSA or rsa-sha1 - The RSA Algorithm.</li>
	 * <li>DSA or dsa-sha1 - The DigitalSignature Algorithm.</li>
	 * </ul>
	 * Any other value is used as given.
	 *
	 * @param algo
	 *            The Signing Algorithm.
	 */
	public void setSignatureAlgo( String algo ) {
		if (algo.equalsIgnoreCase("RSA")) { //$NON-NLS-1$
			this.signatureAlgo = "http://www.w3.org/2000/09/xmldsig#rsa-sha1"; //$NON-NLS-1$
		} else if (algo.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) { //$NON-NLS-1$
			this.signatureAlgo = "http://www.w3.org/2000/09/xmldsig#rsa-sha1"; //$NON-NLS-1$
		} else if (algo.equalsIgnoreCase("DSA")) { //$NON-NLS-1$
			this.signatureAlgo = "http://www.w3.org/2000/09/xmldsig#dsa-sha1"; //$NON-NLS-1$
		} else if (algo.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#dsa-sha1")) { //$NON-NLS-1$
			this.signatureAlgo = "http://www.w3.org/2000/09/xmldsig#dsa-sha1"; //$NON-NLS-1$
		} else {
			signatureAlgo = algo;
		}
	}

	/**
	 * Sets the key encryption algorithm. This can be either RSA Version 1.5
	 * (rsa-1_5) or RSA OAEP (rsa-oaep-mgf1p).
	 *
	 * @param algo
	 *            The encryption algorithm to use
	 */
	public void setKeyEncryptionAlgo( String algo ) {
		String normalisedAlgo = algo == null ? "" : algo.toLowerCase(); //$NON-NLS-1$

		if (KEY_ENCRYPTION_ALGOS.containsKey( normalisedAlgo )) {
			keyEncryptionAlgo = KEY_ENCRYPTION_ALGOS.get( normalisedAlgo );
		} else {
			throw new IllegalArgumentException( "Unknown or unhandled key encryption algorithm: " + algo ); //$NON-NLS-1$
		}
	}

	/**
	 * @return The SOAP Constants class in use for the message being operated on.
	 */
	public SOAPConstants getSoapConstants() {
		return m_soapConstants;
	}

	public WSSecHeader getSecurityHeader(String actor, boolean mustUnderstand) throws WSSecurityException {
		WSSecHeader header = new WSSecHeader( actor, mustUnderstand, this.m_soapDocument);
		header.insertSecurityHeader();
		return header;
	}

	public WSSecHeader getSecurityHeader() throws WSSecurityException {
		WSSecHeader header = new WSSecHeader(this.m_soapDocument);
		header.insertSecurityHeader();
		return header;
	}

	/**
	 * Add a Username Token to the document.
	 *
	 * @param username
	 * @param password
	 * @param doDigest True to hash the password. If true the addNonce and addCreated options are
	 * 			ignored.
	 * @param addNonce
	 * @param addCreated
	 * @param addMillis
	 * @return The generated ID of the username token.
	 *@throws WSSecurityException Thrown if an error occurs during creation of the username token.
	 */
	public String addUsernameToken( String username, String password,
			boolean doDigest, boolean addNonce, boolean addCreated,
			boolean addMillis) throws WSSecurityException
	{
		return addUsernameToken( getSecurityHeader(), username, password, doDigest, addNonce, addCreated, addMillis);
	}

	/**
	 * Add a Username Token to the document.
	 *
	 * @param header
	 * @param username
	 * @param password
	 * @param doDigest True to hash the password. If true the addNonce and addCreated options are
	 * 			ignored.
	 * @param addNonce
	 * @param addCreated
	 * @param addMillis
	 * @return The generated ID of the username token.
	 */
	public String addUsernameToken(WSSecHeader header, String username, String password, boolean doDigest, boolean addNonce, boolean addCreated,
			boolean addMillis)
	{
		return addUsernameToken( header, username, password, doDigest, addNonce, addCreated, addMillis, false );
	}

	/**
	 * As above; with derivedKey the token carries Salt and Iteration instead of the password, so
	 * that a signature can use the key derived from the password.
	 */
	private String addUsernameToken(WSSecHeader header, String username, String password, boolean doDigest, boolean addNonce, boolean addCreated,
			boolean addMillis, boolean derivedKey)
	{
		WSSecUsernameToken token = new WSSecUsernameToken( header );
		token.setUserInfo( username, password );

		WSSConfig.getNewInstance();
		token.setPrecisionInMilliSeconds( addMillis );

		if (doDigest) {
			token.setPasswordType( "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest" ); //$NON-NLS-1$
		} else {
			token.setPasswordType( "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText" ); //$NON-NLS-1$
			if (addNonce) token.addNonce();
			if (addCreated) token.addCreated();
		}

		if (derivedKey) {
			final byte[] salt = UsernameTokenUtil.generateSalt( true );
			token.addDerivedKey( true, UsernameTokenUtil.DEFAULT_ITERATION );
			this.m_soapDocument = token.build( salt );
			utSaltMap.put( token.getId(), salt );
		} else {
			this.m_soapDocument = token.build();
		}

		if (utMap == null) {
			utMap = new HashMap<String, WSSecUsernameToken>();
		}
		utMap.put( token.getId(), token );

		return token.getId();
	}

	public WSSecUsernameToken getUsernameTokenForId( String id ) {
		return utMap.get(id);
	}

	/**
	 * Add a Timestamp Element to the current document.
	 *
	 * @param timeToLive The time to live of the timestamp.
	 * @param millis True to set Timestamp elements to millisecond accuracy or false to set them
	 * 			to second accuracy.
	 * @return The generated ID of the timestamps xml element.
	 * @throws WSSecurityException Thrown if an error occurs during the addition.
	 */

	public String addTimestampToken(int timeToLive, boolean millis) throws WSSecurityException {
		return addTimestampToken( getSecurityHeader(), timeToLive, millis);
	}

	/**
	 * Add a Timestamp Element to the current document.
	 *
	 * @param header
	 * @param timeToLive The time to live of the timestamp.
	 * @param millis True to set Timestamp elements to millisecond accuracy or false to set them
	 * 			to second accuracy.
	 * @return The generated ID of the timestamps xml element.
	 *
	 */
	public String addTimestampToken(WSSecHeader header, int timeToLive, boolean millis) {
		final WSSecTimestamp ts = new WSSecTimestamp( header );
		WSSConfig.getNewInstance();
		ts.setPrecisionInMilliSeconds( millis );
		ts.setTimeToLive( timeToLive );

		this.m_soapDocument = ts.build();
		return ts.getId();
	}

	/**
	 * Encrypt the body of the SOAP Message using the configuration specified by the action
	 * provided.
	 *
	 * @param action Contains all configuration affecting the encryption.
	 * @param header
	 * @param keyAlias
	 * @throws WSSecurityException
	 * @throws GHSecurityException Thrown if no crypto is available.
	 * @throws NoSuchAlgorithmException
	 *
	 */
	public void encryptSOAPBody( EncryptBodyAction action, WSSecHeader header, String keyAlias ) throws WSSecurityException, GHSecurityException, NoSuchAlgorithmException {
		if (!action.hasPartsToEncrypt()) {
			m_logger.log( Level.INFO, "No parts were configured to encrypt." );
			return;
		}

		validateCrypto();

		WSSecEncrypt enc = new WSSecEncrypt( header );
		enc.setUserInfo( keyAlias, "" ); //$NON-NLS-1$
		enc.setKeyIdentifierType( this.keyIdentifierType );
		enc.setSymmetricEncAlgorithm(this.encryptionAlgo);

		enc.setKeyEncAlgo(this.keyEncryptionAlgo); // key encryption algorithm

		// Add all the parts to encrypt to a list
		Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();

		if (action.isTokensEnabled()) {
			addTokenPartsToEncrypt( action, parts );
		}

		if (action.isAddressingEnabled()) {
			addAddressingPartsToEncrypt( action.getAddressesToEncrypt(), parts );
		}

		if (action.isHeadersEnabled()) {
			addSOAPHeaderPartsToEncrypt( action.getSOAPHeadersToEncrypt(), parts );
		}

		if (action.isBodyFieldsEnabled()) {
			addBodyFieldPartsToEncrypt( action.getBodyFieldsToEncrypt(), parts );
		}

		if (action.isEncryptBody()) {
			final QName bodyName = this.m_soapConstants.getBodyQName();
			if (bodyName != null) {
				parts.add( new WSEncryptionPart( bodyName.getLocalPart(), bodyName.getNamespaceURI(), "Content" ) ); //$NON-NLS-1$
			}
		}

		enc.getParts().addAll( parts );

		Init.init();
		KeyGenerator keyGenerator = KeyUtils.getKeyGenerator( this.encryptionAlgo);

		enc.setSymmetricEncAlgorithm(this.encryptionAlgo);

		enc.setKeyEncAlgo(this.keyEncryptionAlgo);

		// encrypt the document with the given Parts.
		this.m_soapDocument = enc.build(this.m_crypto, keyGenerator.generateKey());

		if (action.isEncryptBody()) {
			// Find the reference ID of the encrypted body sub element
			String refId = null;
			final Element e = enc.getEncryptedKeyElement();
			final NodeList nl = e.getChildNodes();
			for ( int i = 0; i < nl.getLength(); i++ ) {
				Node n = nl.item( i );
				if (n.getNodeName().equals( "xenc:ReferenceList" )) { //$NON-NLS-1$
					refId = ((Element)n.getChildNodes().item( 0 )).getAttribute( "URI" ); //$NON-NLS-1$
					if (refId.startsWith( "#" )) { //$NON-NLS-1$
						refId = refId.substring( 1 );
					}
				}
			}

			action.setGeneratedElementId( refId );
			tokenNameGenMap.put( action.getName(), action );
		}
	}

	/**
	 * @param header
	 * @param keyAlias
	 * @param elementId
	 * @param contentOnly
	 * @return the encrypted ref ID
	 */
	public String encryptBodyPart(WSSecHeader header, String keyAlias, String elementId, boolean contentOnly) throws WSSecurityException, GHSecurityException, NoSuchAlgorithmException {

		validateCrypto();

		m_logger.log( Level.INFO, "Encrypting ElementID " + elementId ); //$NON-NLS-1$

		WSSecEncrypt enc = new WSSecEncrypt( header );
		enc.setUserInfo( keyAlias, "" ); //$NON-NLS-1$
		enc.setKeyIdentifierType( this.keyIdentifierType );
		enc.setSymmetricEncAlgorithm(this.encryptionAlgo);
		enc.setKeyEncAlgo(this.keyEncryptionAlgo);

		String modifier = "Element"; //$NON-NLS-1$
		if (contentOnly) {
			modifier = "Content"; //$NON-NLS-1$
		}

		final WSEncryptionPart part = new WSEncryptionPart( elementId, modifier );

		// Add the part to encrypt to a list
		Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();
		parts.add( part );

		// Create the Key
		KeyGenerator keyGenerator = KeyUtils.getKeyGenerator( encryptionAlgo );

		final SecretKey key = keyGenerator.generateKey();

		// run prepare to setup the context structure
		enc.prepare( this.m_crypto, key );

		// find the reference id of the encrypted header block
		String refId = null;
		final Element headerRef = enc.encryptForRef( null, parts, key );
		refId = ((Element) headerRef.getChildNodes().item( 0 )).getAttribute( "URI" ); //$NON-NLS-1$
		if (refId.startsWith( "#" )) { //$NON-NLS-1$
			refId = refId.substring( 1 );
		}

		// setup the internal reference list
		enc.addInternalRefElement( headerRef );

		enc.prependToHeader();

		enc.prependBSTElementToHeader();

		return refId;
	}

	/**
	 * Sign the body of the SOAP Message using the configuration specified by the the action
	 * provided.
	 *
	 * @param action Contains all configuration affecting the signing.
	 * @param header
	 * @param keyAlias
	 * @param keyPassword
	 * @throws WSSecurityException
	 * @throws GHSecurityException Thrown if no crypto is available.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException Thrown if the key cannot be retrieved from the key store.
	 *
	 */
	public void signSOAPBody( SignBodyAction action, WSSecHeader header, String keyAlias, String keyPassword) throws WSSecurityException, GHSecurityException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, FileNotFoundException {
		if (!action.hasPartsToEncrypt()) {
			m_logger.log( Level.INFO, "No parts were configured to sign." );
			return;
		}

		validateCrypto();

		if (keyAlias == null) {
			throw new KeyStoreException( "Unable to retrieve key from the KeyStore, the key alias is invalid." ); //$NON-NLS-1$
		}
		if (keyPassword == null) {
			throw new KeyStoreException( "Unable to retrieve key from the KeyStore, the password is invalid." ); //$NON-NLS-1$
		}

		Key key = this.m_crypto.getPrivateKey( keyAlias, keyPassword );

		//throw an explicative exception
		if (key == null) {
			throw new KeyStoreException( "Unable to retrieve key from the KeyStore, either the key alias or password is invalid." ); //$NON-NLS-1$
		}

		WSSecSignature sig = new WSSecSignature(header);
		sig.setUserInfo( keyAlias, keyPassword );
		sig.setKeyIdentifierType( this.keyIdentifierType );
		sig.setUseSingleCertificate( !action.isUseCertChains() );

		sig.setSignatureAlgorithm(this.signatureAlgo);
		sig.setSigCanonicalization("http://www.w3.org/2001/10/xml-exc-c14n#");

		// Add all the parts to sign to a list
		Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();

		if (action.isSignBody()) {
			m_logger.log( Level.INFO, "Signing Body" );
			final WSEncryptionPart partBody = new WSEncryptionPart(this.m_soapConstants.getBodyQName().getLocalPart(),this.m_soapConstants.getEnvelopeURI(),"Element"); //$NON-NLS-1$
			parts.add( partBody );
		}

		if (action.isTokensEnabled()) {
			addTokenPartsToSign( action, parts );
		}

		if (action.isAddressingEnabled()) {
			addAddressingPartsToSign( action.getAddressesToSign(), parts );

		}

		if (action.isHeadersEnabled()) {
			addSOAPHeaderPartsToSign( action.getSOAPHeadersToSign(), parts );
		}

		// Add body sub elements to sign
		if (action.isBodyFiledsEnabled()) {
			addBodyFieldPartsToSign( action.getBodyPartsToSign(), parts );
		}

		sig.getParts().addAll( parts );
		sig.build(m_crypto);
	}

	@SuppressWarnings("deprecation")
	private void addAddressingPartsToSign( Collection<String> addressingList, Vector<WSEncryptionPart> parts )
	throws WSSecurityException
{
		if (addressingList != null) {
			final Node headerNode = WSSecurityUtil.getSOAPHeader(this.m_soapDocument);
			if ((headerNode != null) && (headerNode instanceof Element)) {
				for (String wsaNamedElement : addressingList) {
					final NodeList matches = ((Element) headerNode).getElementsByTagNameNS( WSA_NAMESPACE, wsaNamedElement );
					if (matches != null) {
						for (int i = 0; i < matches.getLength(); i++) {
							final Element match = (Element) matches.item( i );
							m_logger.log( Level.INFO, "Signing WSA element '" + match.getLocalName() + "'" ); //$NON-NLS-1$ //$NON-NLS-2$
							m_logger.log( Level.FINE, "Test log" ); //$NON-NLS-1$
							parts.add( new WSEncryptionPart( match.getLocalName(), WSA_NAMESPACE, "Element" ) ); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	@SuppressWarnings("boxing")
	private void addSOAPHeaderPartsToSign( Collection<com.talnoro.xml.QName> soapHeadersToSign, Vector<WSEncryptionPart> parts ) {
		// Add header children sub elements to sign
		if (soapHeadersToSign != null) {
			for (com.talnoro.xml.QName qname : soapHeadersToSign) {
				parts.add( new WSEncryptionPart( qname.getLocalName(), qname.getNamespace(), "Element" ) ); //$NON-NLS-1$
			}
		}
	}

	@SuppressWarnings("boxing")
	private void addBodyFieldPartsToSign( Collection<com.talnoro.xml.QName> bodyPartsToSign,
			Vector<WSEncryptionPart> parts) {
		// Add body sub elements to sign
		if (bodyPartsToSign != null) {
			for (com.talnoro.xml.QName qname : bodyPartsToSign) {
				parts.add( new WSEncryptionPart( qname.getLocalName(), qname.getNamespace(), "Element" ) ); //$NON-NLS-1$
			}
		}
	}

	private void addTokenPartsToSign( SignBodyAction action,
			Vector<WSEncryptionPart> parts) throws WSSecurityException {
		final Collection<PairValue<String, String>> tokens = action.getTokensToSign();
		if (tokens != null) {
			for (PairValue<String, String> token : tokens) {
				final ElementGenerator elem = findProcessedToken( token.getFirst(), token.getSecond() );
				if (elem == null) {
					throw new WSSecurityException( WSSecurityException.ErrorCode.FAILURE, "empty", new Object[] {String.format( "Unable to locate token to sign: name=%s, type=%s", token.getFirst(), token.getSecond() )} ); //$NON-NLS-1$ //$NON-NLS-2$
				}

				final String id = elem.getGeneratedElementId();

				if (id == null) {
					throw new WSSecurityException( WSSecurityException.ErrorCode.FAILURE, "empty", new Object[] {String.format( "Unable to retrieve generated element ID for token: name=%s, type=%s", //$NON-NLS-1$ //$NON-NLS-2$
																		token.getFirst(), token.getSecond() )} );
				}

				m_logger.log( Level.INFO, "Signing Part with generated ID " + id );
				parts.add( new WSEncryptionPart( id, "Element" ) ); //$NON-NLS-1$
			}
		}
	}

	private void addTokenPartsToEncrypt( EncryptBodyAction action,
			Vector<WSEncryptionPart> parts) throws WSSecurityException {
		final Collection<PairValue<String, String>> tokens = action.getTokensToEncrypt();
		if (tokens != null) {
			for (PairValue<String, String> token : tokens) {
				final ElementGenerator elem = findProcessedToken( token.getFirst(), token.getSecond() );
				if (elem == null) {
					throw new WSSecurityException( WSSecurityException.ErrorCode.FAILURE, "empty", new Object[] {String.format( "Unable to locate token to sign: name=%s, type=%s", token.getFirst(), token.getSecond() )} ); //$NON-NLS-1$ //$NON-NLS-2$
				}

				final String id = elem.getGeneratedElementId();
				if (id == null) {
					throw new WSSecurityException( WSSecurityException.ErrorCode.FAILURE, "empty", new Object[] {String.format( "Unable to retrieve generated element ID for token: name=%s, type=%s", //$NON-NLS-1$ //$NON-NLS-2$
																		token.getFirst(), token.getSecond() )} );
				}

				m_logger.log( Level.INFO, "Encrypting Part with generated ID " + id );
				parts.add( new WSEncryptionPart( id, "Element" ) ); //$NON-NLS-1$
			}
		}
	}

	private void addAddressingPartsToEncrypt( Collection<String> addressingList, List<WSEncryptionPart> parts )
			throws WSSecurityException
	{
		if (addressingList != null) {
			final Node headerNode = WSSecurityUtil.getSOAPHeader(this.m_soapDocument);
			if ((headerNode != null) && (headerNode instanceof Element)) {
				for (String wsaNamedElement : addressingList) {
					final NodeList matches = ((Element) headerNode).getElementsByTagNameNS( WSA_NAMESPACE, wsaNamedElement );
					if (matches != null) {
						for (int i = 0; i < matches.getLength(); i++) {
							final Element match = (Element) matches.item( i );
							m_logger.log( Level.INFO, "Encrypting WSA element '" + match.getLocalName() + "'" ); //$NON-NLS-1$ //$NON-NLS-2$
							m_logger.log( Level.FINE, "Test log" ); //$NON-NLS-1$
							parts.add( new WSEncryptionPart( match.getLocalName(), WSA_NAMESPACE, "Element" ) ); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}


	@SuppressWarnings("boxing")
	private void addSOAPHeaderPartsToEncrypt( Collection<com.talnoro.xml.QName> soapHeadersToEncrypt, Vector<WSEncryptionPart> parts ) {
		// Add header children sub elements to encrypt
		if (soapHeadersToEncrypt != null) {
			for (com.talnoro.xml.QName qname : soapHeadersToEncrypt) {
				parts.add( new WSEncryptionPart( qname.getLocalName(), qname.getNamespace(), "Element" ) ); //$NON-NLS-1$
			}
		}
	}

	@SuppressWarnings("boxing")
	private void addBodyFieldPartsToEncrypt( Collection<com.talnoro.xml.QName> bodyFieldsToEncrypt,
			Vector<WSEncryptionPart> parts) {
		// Add body sub elements to encrypt
		if (bodyFieldsToEncrypt != null) {
			for (com.talnoro.xml.QName qname : bodyFieldsToEncrypt) {
				parts.add( new WSEncryptionPart( qname.getLocalName(), qname.getNamespace(), "Element" ) ); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Locate a ElementGenerator element in our security stack list that has the provided name
	 * and type.
	 *
	 * @param name
	 * @param type
	 * @return The matching ElementGenerator or null if no such action exists.
	 */
	private ElementGenerator findProcessedToken(String name, String type) {
		final ElementGenerator elem = tokenNameGenMap.get(name);

		if (elem != null && elem instanceof SecurityAction &&
				type != null && ((SecurityAction)elem).getType() != null &&
				((SecurityAction)elem).getType().equals(type))
		{
			return elem;
		}

		return null;
	}

	/**
	 * Use a username token to sign the body of the soap message.
	 *
	 * @param usernameToken
	 */
	public void utSignSoapBody( final WSSecHeader header, WSSecUsernameToken usernameToken) throws WSSecurityException{

		WSSecSignature sig = newUTSignature(header, usernameToken);

		this.m_soapDocument = sig.build(m_crypto);
		moveBeforeSignature(header, usernameToken);
	}

	/**
	 * A receiver derives the signing key while it processes the username token, so the token must
	 * precede the signature, which WSS4J prepends to the header.
	 */
	private static void moveBeforeSignature( final WSSecHeader header, WSSecUsernameToken usernameToken) {
		WSSecurityUtil.prependChildElement(header.getSecurityHeaderElement(), usernameToken.getUsernameTokenElement());
	}

	/**
	 * @return a signature with the key derived from the username token, which refers to the token.
	 */
	private WSSecSignature newUTSignature( final WSSecHeader header, WSSecUsernameToken usernameToken) throws WSSecurityException {
		WSSecSignature sig = new WSSecSignature(header);
		sig.setSecretKey( usernameToken.getDerivedKey( utSaltMap.get( usernameToken.getId() ) ) );
		sig.setCustomTokenId( usernameToken.getId() );
		sig.setCustomTokenValueType( WSConstants.USERNAMETOKEN_NS + "#UsernameToken" ); //$NON-NLS-1$
		sig.setKeyIdentifierType( WSConstants.CUSTOM_SYMM_SIGNING );
		sig.setSignatureAlgorithm( "http://www.w3.org/2000/09/xmldsig#hmac-sha1" ); //$NON-NLS-1$
		return sig;
	}

	/**
	 * @param header
	 * @param keyAlias
	 * @param keyPassword
	 * @param assertion
	 * @param issuerCrypto
	 * @param issuerAlias
	 * @param issuerPass
	 */
	public void samlSignSoapBody( WSSecHeader header, String keyAlias, String keyPassword, SamlAssertionWrapper assertion, Crypto issuerCrypto, String issuerAlias, String issuerPass) throws WSSecurityException{
		if (issuerPass != null && CryptUtils.isEncrypted( issuerPass )) {
			issuerPass = CryptUtils.decrypt( issuerPass );
		}

		WSSConfig.getNewInstance();

		WSSecSignatureSAML sig = new WSSecSignatureSAML(header);
		sig.setUserInfo( keyAlias, keyPassword );
		sig.setKeyIdentifierType( this.keyIdentifierType );

		// the signature inserts the assertion itself
		removeSAMLTokenElement( assertion );
		this.m_soapDocument = sig.build(m_crypto, assertion, issuerCrypto, issuerAlias, issuerPass);
	}

	private static void removeSAMLTokenElement( SamlAssertionWrapper assertion ) {
		final Element element = assertion.getElement();
		if (element.getParentNode() != null) {
			element.getParentNode().removeChild( element );
		}
	}

	/**
	 * Sign a specific element in the soap body.
	 *
	 * @param keyAlias
	 * @param keyPassword
	 * @param refId
	 * @return The Signature ID of the signed element.
	 * @throws WSSecurityException Thrown if an error occurs during building of the signature.
	 * @throws GHSecurityException
	 */

	public String signBodyPart( String keyAlias,
										   String keyPassword,
						 final String refId ) throws WSSecurityException, GHSecurityException {
		return signBodyPart( getSecurityHeader(), keyAlias, keyPassword, refId );
	}

	/**
	 * Sign a specific element in the soap body.
	 *
	 * @param header
	 * @param keyAlias
	 * @param keyPassword
	 * @param refId
	 * @return The Signature ID of the signed element.
	 * @throws WSSecurityException
	 * @throws GHSecurityException
	 */
	public String signBodyPart( WSSecHeader header,
									String keyAlias,
									String keyPassword,
						 	final String refId ) throws WSSecurityException, GHSecurityException {
		validateCrypto();
		m_logger.log(Level.INFO, "Signing Body Part using ElementID " + refId); //$NON-NLS-1$

		WSSecSignature sig = new WSSecSignature(header);
		sig.setUserInfo( keyAlias, keyPassword );
		sig.setKeyIdentifierType( this.keyIdentifierType );

		sig.setSignatureAlgorithm(this.signatureAlgo);

		final WSEncryptionPart part = new WSEncryptionPart( refId, "Element" ); //$NON-NLS-1$

		final Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();
		parts.add( part );

		sig.prepare(m_crypto);

		sig.addReferencesToSign(parts);

		sig.prependBSTElementToHeader();

		sig.computeSignature(sig.addReferencesToSign(parts));

		return sig.getId();
	}

	/**
	 * Sign a specific element using a username token signing element.
	 *
	 * @param usernameToken
	 * @param refId
	 * @return The Signature ID of the signed element.
	 * @throws WSSecurityException
	 */
	public String utSignSoapBodyPart( final WSSecHeader header,
					  WSSecUsernameToken usernameToken,
						  final String refId) throws WSSecurityException
	{
		m_logger.log( Level.INFO, "Signing Body Part using UT - ID " + refId); //$NON-NLS-1$

		WSSecSignature sig = newUTSignature(header, usernameToken);

		WSEncryptionPart part = new WSEncryptionPart( refId, "Element" ); //$NON-NLS-1$
		Vector<WSEncryptionPart> parts = new Vector<WSEncryptionPart>();
		parts.add( part );

		sig.prepare(m_crypto);
		sig.computeSignature(sig.addReferencesToSign(parts));
		moveBeforeSignature(header, usernameToken);
		return sig.getId();
	}

	/**
	 *
	 * @param header
	 * @param keyAlias
	 * @param keyPassword
	 * @param assertion
	 * @param issuerCrypto
	 * @param issuerAlias
	 * @param issuerPass
	 * @param refId
	 * @return The Signature ID of the signed element.
	 * @throws WSSecurityException
	 */
	public String samlSignSoapBodyPart(WSSecHeader header, String keyAlias, String keyPassword, SamlAssertionWrapper assertion, Crypto issuerCrypto, String issuerAlias, String issuerPass, String refId) throws WSSecurityException{
		m_logger.log( Level.INFO, "Signing Body Part ElementID " + refId);

		WSSecSignatureSAML sig = new WSSecSignatureSAML(header);
		sig.setUserInfo( keyAlias, keyPassword );
		sig.setKeyIdentifierType( this.keyIdentifierType );

		WSEncryptionPart part = new WSEncryptionPart( refId, "Element" ); //$NON-NLS-1$
		sig.getParts().add( part );

		// the signature inserts the assertion itself
		removeSAMLTokenElement( assertion );
		this.m_soapDocument = sig.build(m_crypto, assertion, issuerCrypto, issuerAlias, issuerPass);

		return sig.getId();
	}

	/**
	 * Add the certificate linked to the provided alias to the document. The certificate is added to
	 * the document header.
	 *
	 * @param keyAlias
	 * @return The generated ID of the xml element containing the certificate.
	 * @throws WSSecurityException Thrown if the certificate cannot be added to the document.
	 * @throws GHSecurityException Thrown if an error occurs during the addition.
	 */

	public String addBinarySecurityToken( String keyAlias) throws WSSecurityException, GHSecurityException {

		return addBinarySecurityToken( getSecurityHeader(), keyAlias );
	}

	/**
	 * Add the certificate linked to the provided alias to the document. The certificate is added to
	 * the document header.
	 *
	 * @param header
	 * @param keyAlias
	 * @return The generated ID of the xml element containing the certificate.
	 *
	 * @throws WSSecurityException Thrown if the certificate cannot be added to the document.
	 * @throws GHSecurityException Thrown if an error occurs during the addition.
	 */
	public String addBinarySecurityToken(WSSecHeader header, String keyAlias) throws WSSecurityException, GHSecurityException {

		validateCrypto();

		X509Security sec = new X509Security(this.m_soapDocument);

		CryptoType cryptoType = new CryptoType(CryptoType.TYPE.ALIAS);
        cryptoType.setAlias(keyAlias);
        X509Certificate[] certs = this.m_crypto.getX509Certificates(cryptoType);

		if ( certs == null || certs.length <= 0) {
			throw new WSSecurityException( WSSecurityException.ErrorCode.FAILURE, "noUserCertsFound", new Object[] {keyAlias, "Encryption"} ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		sec.setX509Certificate(certs[0]);
		sec.setID("CertId-"+certs[0].hashCode()); //$NON-NLS-1$
		WSSecurityUtil.prependChildElement(header.getSecurityHeaderElement(),sec.getElement());

		return sec.getID();
	}

	public String addLTPASecurityToken(WSSecHeader header, LTPATokenWrapper token) throws WSSecurityException {
		final BinarySecurity binarySecurity = new BinarySecurity(this.m_soapDocument);
		final LTPAVersion version = LTPAVersion.getByVersionId(token.getVersion());
		binarySecurity.getElement().setAttributeNS(WSConstants.XMLNS_NS, "xmlns:ltpa", version.getNamespace() ); //$NON-NLS-1$
		binarySecurity.setValueType( "ltpa:" + version.getVersionId() ); //$NON-NLS-1$
		binarySecurity.setID( "ltpa_20-" + token.getBase64().hashCode() ); //$NON-NLS-1$
		binarySecurity.setToken( token.getBytes() );

		WSSecurityUtil.prependChildElement(header.getSecurityHeaderElement(), binarySecurity.getElement());

		return binarySecurity.getID();
	}

	/**
	 * @param actions
	 * @param index
	 * @return The reference ID to the action found at the given index.
	 * @throws IllegalReferenceException Thrown if an error occurs attempting to retrieve the ID.
	 */
	private String getIdForReference(SecurityAction[] actions, int index) throws IllegalReferenceException {

		if (actions[index] instanceof ElementReference) {
			ElementReference ref = (ElementReference) actions[index];

			if (ref.getElementReferenceIndex() >= 0 && ref.getElementReferenceIndex() < index) {
				return getIdForReference( actions, ref.getElementReferenceIndex() );
			} else if (ref.getElementId() != null && ref.getElementId().length() > 0) {
				if (actions[index] instanceof ElementGenerator) {
					ElementGenerator ea = (ElementGenerator) actions[index];
					if (ea.getGeneratedElementId() != null && ea.getGeneratedElementId().length() > 0) {
						return ea.getGeneratedElementId();
					}
				}

				return ref.getElementId();
			} else {
				throw new IllegalReferenceException( "ElementReference is missing both reference index and element at index: " + index + " in the action list" ); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (actions[index] instanceof ElementGenerator) {
			ElementGenerator ea = (ElementGenerator) actions[index];

			if (ea.getGeneratedElementId() != null && ea.getGeneratedElementId().length() > 0) {
				return ea.getGeneratedElementId();
			}
		}

		throw new IllegalReferenceException( "Referenced Action is neither an ElementReference nor an ElementGenerator for index: " + index + " in the action list" ); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void resetGeneratedActionIds( SecurityAction[] actions ) {
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] instanceof ElementGenerator) {
				((ElementGenerator) actions[i]).setGeneratedElementId(null);
			}
		}
	}

	/**
	 * Apply the provided actions, in the given order, to the document and returns when
	 * all actions have been successfully process or an error occured. If an error occurs,
	 * processing stops and the message, via the SoapDocument being operated on is not in
	 * a valid state.
	 *
	 * @param actions The actions to be applied.
	 * @param securityInfo The set of keystores.
	 * @throws WSSecurityException Thrown if an error occurs such that security could not be applied.
	 * @throws IllegalReferenceException Thrown if an invalid reference is encountered.
	 * @throws IOException
	 * @throws GHSecurityException Thrown if a harness specific error occurs.
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public void applyActionList( SecurityAction[] actions,
								 SecurityInfo[] securityInfo
							) throws WSSecurityException, IllegalReferenceException, IOException, GHSecurityException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException
	{
		if (actions == null || actions.length == 0) {
			return;
		}

		tokenNameGenMap.clear();
		SAMLGenerator samlGen = null;

		resetGeneratedActionIds(actions);

		final Map<String, SecurityInfo> infoMap = buildSecurityInfoMap(securityInfo);

		WSSConfig.init();
		WSSecHeader header = createAndInsertSecurityHeader(actions[0]);

		int i = 0;

		for (SecurityAction action : actions) {
			if (action.getActionType() == null) {
				i++; // i stays the index of the action in the list
				continue; // skip actions with no type.
			}

			setCrypto(infoMap, action);

			switch(action.getActionType()) {

				case UserToken: {
					applyUserToken(actions, i, action, header);
					break;
				}

				case Certificate: {
					applyCertificate(infoMap, actions, action, header);
					break;
				}

				case BinaryToken : {
					applyBinaryToken(action, header);
					break;
				}

				case EncryptPart : {
					applyEncryptPart(actions, i, (EncryptPartAction) action, header);
					break;
				}

				case EncryptBody : {
					applyEncrptBody((EncryptBodyAction) action, header);
					break;
				}

				case SignPart : {
					applySignPart(infoMap, actions, i, action, header);
					break;
				}

				case TimeStamp : {
					applyTimeStamp(action, header);
					break;
				}

				case SAMLToken : {
					if (samlGen == null) { samlGen = SAMLGenerator.getInstance( securityInfo, urlTransformer ); }
					applySAMLToken(samlGen, action, header);
					break;
				}

				case Decrypt : {
					break; // do nothing on decrypt.
				}

				case LTPAToken : {
					applyLTPAToken(action, header);
					break;
				}

				default : {
					throw new IllegalArgumentException( "Unknown Security Action: " + action.getName() );
				}
			}
			i++;
		}
	}

	private void applyLTPAToken(SecurityAction action, WSSecHeader header) throws WSSecurityException {
		final LTPAAction ltpa = (LTPAAction) action;
		ltpa.setGeneratedElementId(addLTPASecurityToken(header, ltpa.getToken()));
		tokenNameGenMap.put(ltpa.getName(), ltpa);
	}

	@SuppressWarnings("deprecation")
	private WSSecHeader createAndInsertSecurityHeader(SecurityAction action) throws WSSecurityException {
		final String actor = StringUtils.isBlankOrNull(action.getActor()) ? null : action.getActor();
		WSSecHeader header = new WSSecHeader( actor, action.mustUnderstand(), m_soapDocument);

		header.insertSecurityHeader();
		return header;
	}

	private void applyTimeStamp(SecurityAction action, WSSecHeader header) {
		final TimeStampTokenAction tst = (TimeStampTokenAction) action;
		tst.setGeneratedElementId(addTimestampToken(header, tst.getTtl(), tst.isMillis()));
		tokenNameGenMap.put(tst.getName(), tst);
	}

	private void applySAMLToken(SAMLGenerator samlGen, SecurityAction action, WSSecHeader header) throws GHSecurityException{
		final SAMLAssertionTokenAction st = (SAMLAssertionTokenAction) action;
		try {
			st.setGeneratedElementId(addSAMLToken(header, samlGen.generateAssertion( st.getAssertion() )));
			tokenNameGenMap.put(st.getName(), st);
		} catch (Exception e) {
			throw new GHSecurityException("Unable to generate SAML Assertion.", e ); //$NON-NLS-1$
		} catch (Throwable t) {
			throw new GHSecurityException("Unrecoverable error generating SAML Assertion: " + t.getClass().getName() + " :: " + t.getMessage(), t ); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private String addSAMLToken(WSSecHeader header, SAMLAssertion assertion ) throws WSSecurityException, SAMLException {
		OpenSAMLUtil.initSamlEngine();
		final WSSecSAMLToken token = new WSSecSAMLToken(header );
		token.prepare( new SamlAssertionWrapper( (Element) assertion.toDOM( m_soapDocument ) ) );
		token.prependToHeader();
		// kept for signing, wrapping the assertion in the header
		samlMap.put( token.getId(), new SamlAssertionWrapper( token.getElement() ) );

		return token.getId();
	}

	private void applyUserToken(SecurityAction[] actions, int i, SecurityAction action, WSSecHeader header) {
		final UserNameTokenAction u = (UserNameTokenAction) action;
		u.setGeneratedElementId(addUsernameToken( header, u.getUsername(), u.getPassword(), u.isDigested(), u.isNonced(), u.isCreated(), u.isMillis(), isSigningToken(actions, i) ));
		tokenNameGenMap.put(u.getName(), u);
	}

	/**
	 * @return true if a username token signing action (signing key type 7) refers to the action at the given index.
	 */
	private static boolean isSigningToken(SecurityAction[] actions, int index) {
		for (SecurityAction action : actions) {
			if (action instanceof SignBodyAction && ((SignBodyAction) action).getSigningKeyType() == SecurityUtils.UT_SIGNING
					&& ((SignBodyAction) action).getKeyIdentifierReferenceIndex() == index) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private void applySignPart(Map<String, SecurityInfo> infoMap,  SecurityAction[] actions, int i, SecurityAction action, WSSecHeader header) throws WSSecurityException, IllegalReferenceException, GHSecurityException {
		final SignPartAction s = (SignPartAction) action;
		setKeyIdentifierType(s.getKeyIdentifierType());

		setSignatureAlgo(SecurityUtils.findSignatureAlgorithm(s.getAlgorithmIndex(), true));

		switch( s.getSigningKeyType() ) {
			// username token signing
			case SecurityUtils.UT_SIGNING: {
					s.setGeneratedElementId(utSignSoapBodyPart(header, utMap.get(((UserNameTokenAction) actions[s.getKeyIdentifierReferenceIndex()]).getGeneratedElementId()),getIdForReference(actions,i)));
					break;
			}

			// SAML key identifier
			case SecurityUtils.SAML_SIGNING: {
					final SAMLAssertionTokenAction st = (SAMLAssertionTokenAction)  actions[s.getKeyIdentifierReferenceIndex()];
					final SamlIssuer issuer = samlIssuer(infoMap, st, s);

					s.setGeneratedElementId(samlSignSoapBodyPart(header, s.getCertificateAlias(), s.getPassword(), samlMap.get(st.getGeneratedElementId() ), issuer.crypto(), issuer.alias(), issuer.password(), getIdForReference(actions,i)));
					break;
			}

			default : {
				s.setGeneratedElementId(signBodyPart( header, s.getCertificateAlias(), s.getPassword(), getIdForReference( actions, i ) ) );
			}
		}
		tokenNameGenMap.put( s.getName(), s );
	}

	private void applyEncryptPart(SecurityAction[] actions, int i, EncryptPartAction e, WSSecHeader header) throws WSSecurityException, GHSecurityException, IllegalReferenceException, NoSuchAlgorithmException {
		setKeyIdentifierType(e.getKeyIdentifierType());
		setEncryptionAlgo(SecurityUtils.findEncryptionAlgorithm(e.getAlgorithm()));
		setKeyEncryptionAlgo( e.getKeyEncryptionAlgorithm() );
		e.setGeneratedElementId( encryptBodyPart(header, e.getCertificateAlias(), getIdForReference(actions,i), e.encryptDataOnly()) );
		tokenNameGenMap.put(e.getName(), e);
	}

	/**
	 * Encrypt the parts configured by the given encrypt body action.
	 *
	 * @param e
	 * @throws WSSecurityException
	 * @throws GHSecurityException
	 * @throws NoSuchAlgorithmException
	 */
	private void applyEncrptBody(EncryptBodyAction e, WSSecHeader header) throws WSSecurityException, GHSecurityException, NoSuchAlgorithmException {
		setKeyIdentifierType(e.getKeyIdentifierType());
		setEncryptionAlgo(SecurityUtils.findEncryptionAlgorithm(e.getAlgorithm()));
		setKeyEncryptionAlgo( e.getKeyEncryptionAlgorithm() );
		encryptSOAPBody(e, header, e.getCertificateAlias() );
	}

	/**
	 * Apply the certificate found in a sign body action to the document, it will sign the soap body element.
	 *
	 * @param action The certificate action.
	 * @throws WSSecurityException If a security error occurs.
	 * @throws GHSecurityException If en error occurs when tring to build the crpyto.
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 */
	@SuppressWarnings("deprecation")
	private void applyCertificate(Map<String, SecurityInfo> infoMap, SecurityAction[] actions, SecurityAction action, WSSecHeader header) throws WSSecurityException, GHSecurityException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, FileNotFoundException {
		final SignBodyAction signBodyAction = (SignBodyAction) action;
		setKeyIdentifierType(signBodyAction.getKeyIdentifierType());
		setSignatureAlgo(SecurityUtils.findSignatureAlgorithm(signBodyAction.getAlgorithmIndex(), StringUtils.isBlankOrNull(signBodyAction.getSymmetricKey())));
		switch( signBodyAction.getSigningKeyType() ) {
			// username token signing
			case SecurityUtils.UT_SIGNING: {
					utSignSoapBody( header, utMap.get( ((UserNameTokenAction) actions[signBodyAction.getKeyIdentifierReferenceIndex()]).getGeneratedElementId() ) );
					break;
			}

			// SAML key identifier
			case SecurityUtils.SAML_SIGNING: {
					final SAMLAssertionTokenAction st = (SAMLAssertionTokenAction)  actions[signBodyAction.getKeyIdentifierReferenceIndex()];
					final SamlIssuer issuer = samlIssuer(infoMap, st, signBodyAction);

					samlSignSoapBody( header, signBodyAction.getCertificateAlias(), signBodyAction.getPassword(), samlMap.get( st.getGeneratedElementId() ), issuer.crypto(), issuer.alias(), issuer.password() );
					break;
			}

			// symmetric key signing
			case SecurityUtils.SYMMETRIC_SIGNING: {
				symmetricSignSOAPBody(signBodyAction, header);
				break;
			}

			default : {
					signSOAPBody( signBodyAction, header, signBodyAction.getCertificateAlias(), signBodyAction.getPassword() );
			}
		}
	}

	/** The issuer key store, alias and password that sign with a SAML assertion. */
	private record SamlIssuer(Crypto crypto, String alias, String password) {}

	/**
	 * The assertion's own key store, alias and password or, when it names no key store that is known,
	 * those of the sign action.
	 */
	private SamlIssuer samlIssuer(Map<String, SecurityInfo> infoMap, SAMLAssertionTokenAction st, SignBodyAction sign) throws WSSecurityException {
		String keyStoreName = st.getAssertion().getKeystoreName();
		if (!StringUtils.isBlankOrNull(keyStoreName)) {
			keyStoreName = this.urlTransformer.transformURL( keyStoreName );
		}

		SecurityInfo info = infoMap.get(keyStoreName);
		if (info != null) {
			return new SamlIssuer(KeyStoreUtil.getMerlin(info), st.getAssertion().getKeystoreAlias(), st.getAssertion().getKeystoreAliasPassword());
		}
		info = infoMap.get(this.urlTransformer.transformURL(sign.getKeyStoreName()));
		return new SamlIssuer(info == null ? null : KeyStoreUtil.getMerlin(info), sign.getCertificateAlias(), sign.getPassword());
	}

	/**
	 * @param signBodyAction
	 * @param header
	 * @throws WSSecurityException
	 * @throws NoSuchAlgorithmException
	 */
	public void symmetricSignSOAPBody(SignBodyAction signBodyAction, WSSecHeader header) throws WSSecurityException, NoSuchAlgorithmException {
		byte[] keyData = signBodyAction.getSymmetricKey().getBytes();
		WSSecSignature sig = new WSSecSignature(header);
          sig.setKeyIdentifierType(WSConstants.ENCRYPTED_KEY_SHA1_IDENTIFIER);
          sig.setSecretKey(keyData);

		sig.setUseSingleCertificate( !signBodyAction.isUseCertChains() );
		sig.setSignatureAlgorithm(this.signatureAlgo);

		sig.setSecretKey(signBodyAction.getSymmetricKey().getBytes());

        Init.init();
		sig.build(m_crypto);
	}

	/**
	 * Apply the certificate found in a BinaryCertificate to the Document. The result is that the certificate is added
	 * to the security header.
	 *
	 * @param action The binary certificate action.
	 */
	private void applyBinaryToken(SecurityAction action, WSSecHeader header) throws WSSecurityException, GHSecurityException {
		final BinaryTokenAction bt = (BinaryTokenAction) action;
		bt.setGeneratedElementId(addBinarySecurityToken( header, bt.getAlias() ));
		tokenNameGenMap.put(bt.getName(), bt);
	}


	/**
	 * Set the crypto instance based on the provided information map.
	 *
	 * @param infoMap
	 * @param action
	 * @throws WSSecurityException
	 */
	private void setCrypto(Map<String, SecurityInfo> infoMap,
			SecurityAction action) throws WSSecurityException {
		if (action instanceof CryptoSecurityAction) {
			// Find the keystore info so that a keystore Crypto object can be
			// created to pass into the action
			String keyStoreURL = ((CryptoSecurityAction) action).getKeyStoreName();
			if (keyStoreURL != null) {
				keyStoreURL = this.urlTransformer.transformURL( keyStoreURL );
			}
			final SecurityInfo info = infoMap.get(keyStoreURL);

			if (info == null) {
				setCrypto(null);
			} else {
				setCrypto(KeyStoreUtil.getMerlin(info));
			}
		}
	}

	/**
	 * Build the returned security info map, if the provided security info array
	 * is null, the result will be an empty map.
	 *
	 * @param securityInfo
	 * @return The map of security info.
	 */
	public static Map<String, SecurityInfo> buildSecurityInfoMap(
			SecurityInfo[] securityInfo) {
		final Map<String, SecurityInfo> map = new HashMap<String, SecurityInfo>();

		if (securityInfo != null) {
			for (SecurityInfo info : securityInfo) {
				map.put(info.getKeyStoreName(), info);
			}
		}

		return map;
	}

	/**
	 * Decrypt and validate the document. This method locates the security header for the current actor and if it exists, attempts to decrypt
	 * and validate an encrypted message. If no security header is found for the actor, the message is checked for a security header blindly, if
	 * it is found, it is used.
	 *
	 * @param actor The security actor.
	 * @param callbackHandler The call back used to retrieve passwords and keystores at run time.
	 * @param decryptionCrypto The crypto used for decryption.
	 * @param signatureCrypto The crypto used for signature verification.
	 * @throws WSSecurityException If an error occurs during the decrypting and validation.
	 */
	public void validateAndDecrypt( String actor, CallbackHandler callbackHandler, Crypto decryptionCrypto, Crypto signatureCrypto) throws WSSecurityException {
		final WSSecurityEngine engine = new WSSecurityEngine();

		Element securityHeader = null;

		// with no actor given, take the actor from the first child of the SOAP header
		if (StringUtils.isBlankOrNull(actor)) {
			final Element soapHeader = WSSecurityUtil.getSOAPHeader(this.m_soapDocument);

			final Element firstChild = soapHeader == null ? null : XMLUtils.getNextElement(soapHeader.getFirstChild());
			if (firstChild != null) {
				final QName role = this.m_soapConstants.getRoleAttributeQName();
				final Node actorNode = firstChild.getAttributeNodeNS(role.getNamespaceURI(), role.getLocalPart());
				if (actorNode != null) {
					actor = actorNode.getNodeValue();
					securityHeader = WSSecurityUtil.getSecurityHeader(this.m_soapDocument, actor);
				}
			}
		} else {
			securityHeader = WSSecurityUtil.getSecurityHeader(this.m_soapDocument, actor);
		}

		// No security header found for the actor so blindly check for security
		// information.
		if (securityHeader == null) {
			securityHeader = WSSecurityUtil.getSecurityHeader(this.m_soapDocument, "");  //$NON-NLS-1$
		}

		if (securityHeader == null) {
			throw new WSSecurityException( WSSecurityException.ErrorCode.SECURITY_ERROR );
		}

		engine.processSecurityHeader( securityHeader, createRequestData(actor, callbackHandler, decryptionCrypto, signatureCrypto));
	}

	private RequestData createRequestData(String actor,
			CallbackHandler callbackHandler, Crypto decryptionCrypto,
			Crypto signatureCrypto) {
		final RequestData data = new RequestData();
		data.setActor( actor );
		WSSConfig cfg = WSSConfig.getNewInstance();
		data.setWssConfig( cfg );

		data.setDecCrypto( decryptionCrypto );
		data.setSigVerCrypto( signatureCrypto );

		data.setCallbackHandler( callbackHandler );

		data.setAllowRSA15KeyTransportAlgorithm( true );
		// Reads what the outbound actions produce: aes192 bodies and user-name tokens that carry a
		// derived key instead of a password.
		data.setDisableBSPEnforcement( true );
		data.setAllowUsernameTokenNoPassword( true );

		return data;
	}

	/**
	 * Validate that the internal crypto instance has a valid set.
	 *
	 * @throws GHSecurityException Thrown if the crypto is null.
	 */
	private void validateCrypto() throws GHSecurityException {
		if (this.m_crypto == null) {
			throw new GHSecurityException("Crypto error, keystore may be missing." ); //$NON-NLS-1$
		}
	}
}
