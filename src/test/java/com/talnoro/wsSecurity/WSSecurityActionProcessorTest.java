/*
 * Drives the action processor end to end. Each test builds a list of security actions, applies
 * them to a fresh copy of one SOAP envelope with the test key store, then inspects the resulting
 * header and runs validation. The envelope has a WS-Addressing To header, a Trace header and a
 * body field max with wsu:Id 'max'; these give the signing and encryption tests named targets. One
 * key store and its Merlin crypto are created once for the class and serve as both the signature
 * and the decryption crypto. Helpers build the common actions, read the signed element names and
 * key-transport algorithms, and process the header with WSS4J's engine directly.
 */
package com.talnoro.wsSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.security.utils.GHSecurityException;
import com.talnoro.utils.PairValue;
import com.talnoro.wsSecurity.action.BinaryTokenAction;
import com.talnoro.wsSecurity.action.EncryptBodyAction;
import com.talnoro.wsSecurity.action.EncryptPartAction;
import com.talnoro.wsSecurity.action.SecurityAction;
import com.talnoro.wsSecurity.action.SignBodyAction;
import com.talnoro.wsSecurity.action.SignPartAction;
import com.talnoro.wsSecurity.action.TimeStampTokenAction;
import com.talnoro.wsSecurity.action.UserNameTokenAction;
import com.talnoro.xml.QName;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.jdom2.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class WSSecurityActionProcessorTest {

    private static final String WEB = "http://microsoft.com/webservices/";
    /**
     * apply parses this string anew on every call, so each action list starts from the same
     * unsecured message.
     */
    private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'"
            + " xmlns:web='" + WEB + "' xmlns:wsa='http://www.w3.org/2005/08/addressing' xmlns:wsu='" + WSConstants.WSU_NS + "'>"
            + "<soapenv:Header><wsa:To>http://example.org/</wsa:To><web:Trace>t</web:Trace></soapenv:Header>"
            + "<soapenv:Body><web:GetPrimeNumbers><web:max wsu:Id='max'>10</web:max></web:GetPrimeNumbers></soapenv:Body>"
            + "</soapenv:Envelope>";

    @TempDir
    static Path dir;
    static SecurityInfo[] keys;
    static Crypto crypto;

    @BeforeAll
    static void keyStore() throws Exception {
        keys = TestKeys.securityInfo(dir);
        // The same crypto serves for verifying signatures and for decrypting, since the key store
        // holds both the certificate and its private key.
        crypto = KeyStoreUtil.getMerlin(keys[0]);
    }

    /** The job of com.talnoro.Test: a user-name token and a binary token, actor "fred". */
    @Test
    void driverAddsUserNameAndBinaryToken() throws Exception {
        Document doc = apply(keys, driverActions(TestKeys.ALIAS));
        // The header is looked up by the user-name token's actor, which is the first action's
        // actor, not by the binary token's 'Fred's mate'.
        org.w3c.dom.Element security = WSSecurityUtil.getSecurityHeader(doc, "fred");
        assertNotNull(security);
        // The value is empty because the first action turned mustUnderstand off.
        assertEquals("", security.getAttributeNS(WSConstants.URI_SOAP11_ENV, "mustUnderstand"));
        assertEquals("user", text(doc, WSConstants.WSSE_NS, "Username"));
        org.w3c.dom.Element password = first(doc, WSConstants.WSSE_NS, "Password");
        assertEquals(WSConstants.PASSWORD_TEXT, password.getAttribute("Type"));
        assertEquals("secret", password.getTextContent());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(text(doc, WSConstants.WSSE_NS, "BinarySecurityToken"))));
        // The certificate decoded from the binary token must equal the one stored under the alias.
        assertEquals(keys[0].getKeyStore().getCertificate(TestKeys.ALIAS), cert);
        // Validation uses actor 'fred', with the handler answering 'secret' for the user.
        new WSSecurityActionProcessor(url -> url, doc).validateAndDecrypt("fred", handler("secret", null), crypto, crypto);
        // a blank actor is read from the header, whatever the envelope's prefix
        validate(doc, "secret");

        // An empty SecurityInfo array with a null alias fails with the processor's own exception
        // and this exact message.
        GHSecurityException e = assertThrows(GHSecurityException.class, () -> apply(new SecurityInfo[0], driverActions(null)));
        assertEquals("Crypto error, keystore may be missing.", e.getMessage());
        // An alias missing from the store surfaces as WSS4J's exception, with its message for a
        // missing encryption certificate.
        WSSecurityException unknown = assertThrows(WSSecurityException.class, () -> apply(keys, driverActions("nosuchalias")));
        assertEquals("No certificates for user \"nosuchalias\" were found for Encryption", unknown.getMessage());
    }

    @Test
    void securityHeaderTakesActorAndMustUnderstandFromFirstAction() throws Exception {
        TimeStampTokenAction ts = timestamp();
        // A default timestamp action gives a header with no actor and mustUnderstand '1'.
        org.w3c.dom.Element security = WSSecurityUtil.getSecurityHeader(apply(keys, ts), null);
        assertEquals("", security.getAttributeNS(WSConstants.URI_SOAP11_ENV, "actor"));
        assertEquals("1", security.getAttributeNS(WSConstants.URI_SOAP11_ENV, "mustUnderstand"));

        ts.setActor("   ");
        ts.setMustUnderstand(false);
        // A whitespace-only actor counts as none: the header is still found with a null actor.
        security = WSSecurityUtil.getSecurityHeader(apply(keys, ts), null);
        assertNotNull(security);
        assertEquals("", security.getAttributeNS(WSConstants.URI_SOAP11_ENV, "mustUnderstand"));
    }

    @Test
    void userNameTokenWithDigestNonceCreatedAndMillis() throws Exception {
        UserNameTokenAction digest = userToken();
        digest.setDigested(true);
        // Digest with millis means the Created value must end in three fraction digits, e.g.
        // '...:05.123Z'.
        digest.setMillis(true);
        Document doc = apply(keys, digest);
        assertEquals(WSConstants.PASSWORD_DIGEST, first(doc, WSConstants.WSSE_NS, "Password").getAttribute("Type"));
        assertNotNull(first(doc, WSConstants.WSSE_NS, "Nonce"));
        assertTrue(text(doc, WSConstants.WSU_NS, "Created").matches(".*\\.\\d{3}Z"));
        validate(doc, "secret");
        // Validating with the wrong password must fail, which shows the digest really depends on
        // it.
        assertThrows(WSSecurityException.class, () -> validate(doc, "wrong"));

        UserNameTokenAction text = userToken();
        text.setNonced(true);
        text.setCreated(true);
        Document doc2 = apply(keys, text);
        assertEquals(WSConstants.PASSWORD_TEXT, first(doc2, WSConstants.WSSE_NS, "Password").getAttribute("Type"));
        // Without millis, Created ends at whole seconds, e.g. '...:05Z', and the password type
        // stays text even though a nonce and created time are added.
        assertTrue(text(doc2, WSConstants.WSU_NS, "Created").matches(".*:\\d\\dZ"));
        validate(doc2, "secret");
    }

    @Test
    void timestampHasCreatedAndExpires() throws Exception {
        Document doc = apply(keys, timestamp());
        // Expires is checked because ttl 300 is set; Created alone would not show that the ttl was
        // applied.
        assertNotNull(first(doc, WSConstants.WSU_NS, "Expires"));
        validate(doc, null);
    }

    @Test
    void signBodySignsExactlyTheConfiguredParts() throws Exception {
        SignBodyAction all = keyStoreSigner(new SignBodyAction());
        all.setSignBody(true);
        all.setTokensEnabled(true);
        // Tokens are named by action name and type, so ('ts', timestamp type) points at the
        // timestamp action passed before this one.
        all.setTokensToSign(Collections.singleton(new PairValue<>("ts", TimeStampTokenAction.TYPE)));
        all.setAddressingEnabled(true);
        all.setAddressesToSign(Collections.singleton("To"));
        all.setHeadersEnabled(true);
        all.setSOAPHeadersToSign(Collections.singleton(new QName(WEB, "Trace")));
        all.setBodyFiledsEnabled(true);
        all.setBodyFieldsToSign(Collections.singleton(new QName(WEB, "max")));
        Document doc = apply(keys, timestamp(), all);
        // signedNames sorts its result, so this list is alphabetical and must contain exactly
        // these five elements.
        assertEquals(List.of("Body", "Timestamp", "To", "Trace", "max"), signedNames(doc));
        validate(doc, null);

        SignBodyAction header = keyStoreSigner(new SignBodyAction());
        header.setHeadersEnabled(true);
        header.setSOAPHeadersToSign(Collections.singleton(new QName(WEB, "Trace")));
        // With only headers enabled and signBody never set, the Body must be absent from the
        // signed names.
        doc = apply(keys, header);
        assertEquals(List.of("Trace"), signedNames(doc));
        validate(doc, null);
    }

    @Test
    void signBodyWithRsaSha384() throws Exception {
        SignBodyAction sign = keyStoreSigner(new SignBodyAction());
        sign.setSignBody(true);
        // Index 8 must map to rsa-sha384, the method URI checked below.
        sign.setAlgorithmIndex(8);
        Document doc = apply(keys, sign);
        assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
                first(doc, WSConstants.SIG_NS, "SignatureMethod").getAttribute("Algorithm"));
        validate(doc, null);
    }

    @Test
    void actionWithoutTypeKeepsLaterIndicesInPlace() throws Exception {
        // An anonymous action of type 'none' comes first in the list, so any index-based lookup
        // must still find the later actions at positions 1 and 2.
        SecurityAction untyped = new SecurityAction(null) {
            @Override
            public boolean setFromAttribute(org.jdom2.Attribute attr) {
                return false;
            }

            @Override
            public String getType() {
                return "none";
            }

            @Override
            protected Config saveState(Config config) {
                return config;
            }
        };
        SignPartAction byId = keyStoreSigner(new SignPartAction());
        byId.setElementId("max");
        Document doc = apply(keys, untyped, timestamp(), byId);
        // Only max is signed; the timestamp is present but not referenced.
        assertEquals(List.of("max"), signedNames(doc));
        validate(doc, null);
    }

    /** Saved with getConfiguration, loaded with fromElement: the saved (encrypted) and the plain form. */
    @Test
    void passwordsAreSavedEncryptedAndLoadedInEitherForm() throws Exception {
        // getConfiguration keeps passwords under the child 'config', and both must come out in
        // encrypted form.
        String savedUser = userToken().getConfiguration().getChild("config").getString("password");
        String savedKey = keyStoreSigner(new SignBodyAction()).getConfiguration().getChild("config").getString("password");
        assertTrue(CryptUtils.isEncrypted(savedUser));
        assertTrue(CryptUtils.isEncrypted(savedKey));
        // Loading must accept either the saved encrypted strings or the plain ones, and must
        // produce the same message in both rounds.
        for (String[] passwords : List.of(new String[] {savedUser, savedKey}, new String[] {"secret", TestKeys.PASSWORD})) {
            SecurityAction user = SecurityAction.fromElement(new Element("Action").setAttribute("type", "UserToken")
                    .setAttribute("name", "ut").setAttribute("username", "user").setAttribute("password", passwords[0]));
            // Type 'Certificate' yields a SignBodyAction; algorithm '6' and keyIdentifierType '1'
            // match the settings of keyStoreSigner.
            SignBodyAction sign = (SignBodyAction) SecurityAction.fromElement(new Element("Action")
                    .setAttribute("type", "Certificate").setAttribute("name", "sign").setAttribute("keyStoreName", TestKeys.NAME)
                    .setAttribute("certificateAlias", TestKeys.ALIAS).setAttribute("password", passwords[1])
                    .setAttribute("keyIdentifierType", "1").setAttribute("algorithm", "6"));
            sign.setSignBody(true);
            Document doc = apply(keys, user, sign);
            // The user-name token must carry the plain password in both rounds.
            assertEquals("secret", text(doc, WSConstants.WSSE_NS, "Password"));
            assertEquals(List.of("Body"), signedNames(doc));
            validate(doc, "secret");
        }
    }

    @Test
    void keyStoreErrorsEndInTheCodesExceptions() throws Exception {
        SignBodyAction alias = keyStoreSigner(new SignBodyAction());
        alias.setSignBody(true);
        alias.setCertificateAlias("nokey");
        // A missing alias, a wrong key password, a missing encryption certificate and a wrong
        // store password must each end in WSS4J's exception rather than another type.
        assertThrows(WSSecurityException.class, () -> apply(keys, alias));
        SignBodyAction password = keyStoreSigner(new SignBodyAction());
        password.setSignBody(true);
        password.setPassword("wrong");
        assertThrows(WSSecurityException.class, () -> apply(keys, password));
        EncryptBodyAction encrypt = encryptor(new EncryptBodyAction(), 0, WSConstants.KEYTRANSPORT_RSAOAEP);
        encrypt.setCertificateAlias("nokey");
        encrypt.setEncryptBody(true);
        assertThrows(WSSecurityException.class, () -> apply(keys, encrypt));
        SecurityInfo wrongStore = new SecurityInfo(TestKeys.NAME, keys[0].getKeyStoreFile(), KeyStoreType.JKS, "wrong");
        // This reuses the action with the bad alias, now against a store opened with the wrong
        // password.
        assertThrows(WSSecurityException.class, () -> apply(new SecurityInfo[] {wrongStore}, alias));

        SignBodyAction missing = keyStoreSigner(new SignBodyAction());
        missing.setTokensEnabled(true);
        // No action named 'none' of type 'user' exists in the list, so the token to sign cannot be
        // found.
        missing.setTokensToSign(Collections.singleton(new PairValue<>("none", "user")));
        WSSecurityException e = assertThrows(WSSecurityException.class, () -> apply(keys, missing));
        assertEquals("Unable to locate token to sign: name=none, type=user", e.getMessage());
        // The error code must be the generic FAILURE code.
        assertEquals(WSSecurityException.ErrorCode.FAILURE, e.getErrorCode());
    }

    @Test
    void signPartByElementIdAndByActionIndex() throws Exception {
        SignPartAction byId = keyStoreSigner(new SignPartAction());
        byId.setElementId("max");
        SignPartAction byIndex = keyStoreSigner(new SignPartAction());
        byIndex.setKeyIdentifierType(2);
        // Index 0 is the timestamp action, so byIndex signs the Timestamp while byId signs max;
        // neither touches the Body.
        byIndex.setElementReferenceIndex(0);
        Document doc = apply(keys, timestamp(), byId, byIndex);
        assertEquals(List.of("Timestamp", "max"), signedNames(doc));
        validate(doc, null);
    }

    @Test
    void symmetricSigningAlsoWhenLoadedFromXml() throws Exception {
        // Twenty bytes of text serve as the HMAC key, and the handler hands the same bytes back
        // for verification.
        byte[] key = "0123456789abcdef0123".getBytes();
        SignBodyAction hmac = new SignBodyAction();
        hmac.setName("hmac");
        hmac.setSigningKeyType(SecurityUtils.SYMMETRIC_SIGNING);
        hmac.setKeyIdentifierType(1);
        hmac.setAlgorithmIndex(1);
        SignBodyAction loaded = (SignBodyAction) SecurityAction.fromElement(new Element("Action")
                .setAttribute("type", "Certificate").setAttribute("name", "hmac")
                .setAttribute("keyIdentifierType", "345678901").setAttribute("algorithm", "1"));
        for (SignBodyAction action : List.of(hmac, loaded)) {
            // The key is set after loading because the XML attributes supply none.
            action.setSymmetricKey(new String(key));
            Document doc = apply(keys, action);
            assertEquals("http://www.w3.org/2000/09/xmldsig#hmac-sha1",
                    first(doc, WSConstants.SIG_NS, "SignatureMethod").getAttribute("Algorithm"));
            assertEquals(List.of("Body"), signedNames(doc));
            // An HMAC signature needs no crypto; the handler supplies the key through setKey.
            new WSSecurityActionProcessor(url -> url, doc).validateAndDecrypt(null, handler(null, key), null, null);
        }
    }

    @Test
    void userNameTokenSignatureVerifiesWithThatUsersPassword() throws Exception {
        SignBodyAction body = new SignBodyAction();
        body.setName("utsig");
        body.setSigningKeyType(SecurityUtils.UT_SIGNING);
        // Both sign actions point at the user-name token, action 0, for their key.
        body.setKeyIdentifierType(7);
        body.setKeyIdentifierReferenceIndex(0);
        SignPartAction part = new SignPartAction();
        part.setName("utpart");
        part.setSigningKeyType(SecurityUtils.UT_SIGNING);
        part.setKeyIdentifierType(7);
        part.setKeyIdentifierReferenceIndex(0);
        part.setElementId("max");
        Document doc = apply(keys, userToken(), body, part);
        // With user-name-token signing, the Password element is left out, while Salt and an
        // Iteration count of 1000 are written so the receiver can derive the key from the
        // password.
        assertEquals(null, first(doc, WSConstants.WSSE_NS, "Password"));
        assertNotNull(first(doc, WSConstants.WSSE11_NS, "Salt"));
        assertEquals("1000", text(doc, WSConstants.WSSE11_NS, "Iteration"));
        assertEquals(List.of("Body", "max"), signedNames(doc));
        // There is one UT_SIGN result per sign action, two in all.
        assertEquals(2, engine(doc, "secret").getActionResults().get(WSConstants.UT_SIGN).size());
        // A wrong password derives a different key, so verification fails.
        assertThrows(WSSecurityException.class, () -> validate(doc, "wrong"));
        validate(doc, "secret");
    }

    @Test
    void encryptBodyAndPartsWithEachAlgorithm() throws Exception {
        // Expected key lengths in bytes by algorithm index, e.g. index 0 expects 16 and index 2
        // expects 32; the array needs one entry for each entry of ENCRYPTION_ALGORITHMS.
        int[] keyBytes = {16, 24, 32, 24};
        for (String transport : List.of(WSConstants.KEYTRANSPORT_RSA15, WSConstants.KEYTRANSPORT_RSAOAEP)) {
            for (int algorithm = 0; algorithm < SecurityUtils.ENCRYPTION_ALGORITHMS.size(); algorithm++) {
                EncryptBodyAction enc = encryptor(new EncryptBodyAction(), algorithm, transport);
                enc.setEncryptBody(true);
                enc.setHeadersEnabled(true);
                enc.setSOAPHeadersToEncrypt(Collections.singleton(new QName(WEB, "Trace")));
                enc.setTokensEnabled(true);
                enc.setTokensToEncrypt(Collections.singleton(new PairValue<>("ut", UserNameTokenAction.TYPE)));
                Document doc = apply(keys, userToken(), enc);
                // The Body, the Trace header and the 'ut' token each get one DataReference.
                assertEquals(3, doc.getElementsByTagNameNS(WSConstants.ENC_NS, "DataReference").getLength());
                // The Trace element is replaced by encrypted data, so it can no longer be found by
                // name.
                assertEquals(null, first(doc, WEB, "Trace"));
                assertEquals(List.of(transport), keyTransports(doc));
                assertEquals(SecurityUtils.findEncryptionAlgorithm(algorithm),
                        first(doc, WSConstants.ENC_NS, "EncryptedData").getElementsByTagNameNS(WSConstants.ENC_NS, "EncryptionMethod")
                                .item(0).getAttributes().getNamedItem("Algorithm").getNodeValue());
                // The engine decrypts in place and reports the symmetric key it recovered; the
                // key's length shows which key size the algorithm index chose.
                byte[] key = (byte[]) engine(doc, "secret").getActionResults().get(WSConstants.ENCR).get(0)
                        .get(WSSecurityEngineResult.TAG_SECRET);
                assertEquals(keyBytes[algorithm], key.length);
                // After the engine runs, the plain body field and header text are back.
                assertEquals("10", text(doc, WEB, "max"));
                assertEquals("t", text(doc, WEB, "Trace"));
            }
        }
    }

    @Test
    void encryptPartByElementIdAndByActionIndex() throws Exception {
        EncryptPartAction byId = encryptor(new EncryptPartAction(), 0, WSConstants.KEYTRANSPORT_RSA15);
        byId.setElementId("max");
        EncryptPartAction byIndex = encryptor(new EncryptPartAction(), 3, WSConstants.KEYTRANSPORT_RSA15);
        // With encryptDataOnly false the whole element is encrypted, so the Timestamp vanishes,
        // while byId keeps max and encrypts only its content.
        byIndex.setEncryptDataOnly(false);
        byIndex.setElementReferenceIndex(0);
        Document doc = apply(keys, timestamp(), byId, byIndex);
        assertEquals(null, first(doc, WSConstants.WSU_NS, "Timestamp"));
        // max's first child is now the EncryptedData element, so its node value is null.
        assertEquals(null, first(doc, WEB, "max").getFirstChild().getNodeValue());
        assertEquals(List.of(WSConstants.KEYTRANSPORT_RSA15, WSConstants.KEYTRANSPORT_RSA15), keyTransports(doc));
        // white space before the Security header, and no actor given
        org.w3c.dom.Element header = WSSecurityUtil.getSOAPHeader(doc);
        header.insertBefore(doc.createTextNode("\n  "), header.getFirstChild());
        // Validation must skip the text node and decrypt both parts, restoring max's text and the
        // Timestamp.
        validate(doc, null);
        assertEquals("10", text(doc, WEB, "max"));
        assertNotNull(first(doc, WSConstants.WSU_NS, "Timestamp"));
    }

    /**
     * The user-name token and binary token have different actors; passing a null alias, or one
     * missing from the store, drives the error cases.
     */
    private static SecurityAction[] driverActions(String alias) {
        UserNameTokenAction token = userToken();
        token.setActor("fred");
        token.setMustUnderstand(false);
        BinaryTokenAction bToken = new BinaryTokenAction();
        bToken.setName("wibble");
        bToken.setActor("Fred's mate");
        bToken.setKeyStoreName(TestKeys.NAME);
        bToken.setAlias(alias);
        return new SecurityAction[] {token, bToken};
    }

    private static UserNameTokenAction userToken() {
        UserNameTokenAction token = new UserNameTokenAction();
        token.setName("ut");
        token.setUsername("user");
        token.setPassword("secret");
        return token;
    }

    /**
     * A ttl of 300 is what puts an Expires element into the timestamp.
     */
    private static TimeStampTokenAction timestamp() {
        TimeStampTokenAction ts = new TimeStampTokenAction();
        ts.setName("ts");
        ts.setTtl(300);
        return ts;
    }

    /**
     * The method is generic so a SignPartAction can be configured and returned without a cast;
     * algorithm 6 is the index the SAML tests check as rsa-sha256.
     */
    private static <T extends SignBodyAction> T keyStoreSigner(T sign) {
        sign.setName("sign");
        sign.setKeyStoreName(TestKeys.NAME);
        sign.setCertificateAlias(TestKeys.ALIAS);
        sign.setPassword(TestKeys.PASSWORD);
        sign.setSigningKeyType(SecurityUtils.KEYSTORE_SIGNING);
        sign.setKeyIdentifierType(1);
        sign.setAlgorithmIndex(6);
        return sign;
    }

    /**
     * The name carries the algorithm index, e.g. 'enc3'; key identifier type 2 is set for every
     * encryptor.
     */
    private static <T extends EncryptBodyAction> T encryptor(T enc, int algorithm, String keyTransport) {
        enc.setName("enc" + algorithm);
        enc.setKeyStoreName(TestKeys.NAME);
        enc.setCertificateAlias(TestKeys.ALIAS);
        enc.setKeyIdentifierType(2);
        enc.setAlgorithm(algorithm);
        enc.setKeyEncryptionAlgorithm(keyTransport);
        return enc;
    }

    /**
     * Returns the modified document; any exception from the actions propagates to the caller,
     * which the error tests rely on.
     */
    private static Document apply(SecurityInfo[] info, SecurityAction... actions) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(ENVELOPE)));
        new WSSecurityActionProcessor(url -> url, doc).applyActionList(actions, info);
        return doc;
    }

    /** Gives the user "user" the password, the key store's key its password, and the secret key. */
    private static CallbackHandler handler(String password, byte[] key) {
        // Every callback is cast to WSPasswordCallback. Only identifier 'user' gets the given
        // password and any other identifier gets the key store password; every callback gets the
        // key, which may be null.
        return callbacks -> {
            for (Callback c : callbacks) {
                WSPasswordCallback pc = (WSPasswordCallback) c;
                pc.setPassword("user".equals(pc.getIdentifier()) ? password : TestKeys.PASSWORD);
                pc.setKey(key);
            }
        };
    }

    private static void validate(Document doc, String password) throws WSSecurityException {
        // Validates without an actor, using the same crypto for signatures and decryption.
        new WSSecurityActionProcessor(url -> url, doc).validateAndDecrypt(null, handler(password, null), crypto, crypto);
    }

    /**
     * Processes the header with WSS4J's own engine, as validateAndDecrypt does, giving its results.
     */
    private static WSHandlerResult engine(Document doc, String password) throws WSSecurityException {
        RequestData data = new RequestData();
        data.setDecCrypto(crypto);
        data.setCallbackHandler(handler(password, null));
        // RSA 1.5 key transport, relaxed BSP rules and user-name tokens without a Password element
        // must all be allowed, or the RSA15 and user-name-token signing messages would be
        // rejected.
        data.setAllowRSA15KeyTransportAlgorithm(true);
        data.setDisableBSPEnforcement(true);
        data.setAllowUsernameTokenNoPassword(true);
        return new WSSecurityEngine().processSecurityHeader(WSSecurityUtil.getSecurityHeader(doc, null), data);
    }

    private static List<String> keyTransports(Document doc) {
        List<String> algorithms = new ArrayList<>();
        NodeList keys = doc.getElementsByTagNameNS(WSConstants.ENC_NS, "EncryptedKey");
        // One algorithm per EncryptedKey in document order, e.g. two RSA15 entries when two
        // encrypt actions ran.
        for (int i = 0; i < keys.getLength(); i++) {
            algorithms.add(((org.w3c.dom.Element) ((org.w3c.dom.Element) keys.item(i))
                    .getElementsByTagNameNS(WSConstants.ENC_NS, "EncryptionMethod").item(0)).getAttribute("Algorithm"));
        }
        return algorithms;
    }

    /** The sorted local names of the elements the signatures reference. */
    private static List<String> signedNames(Document doc) {
        Set<String> uris = new HashSet<>();
        NodeList refs = doc.getElementsByTagNameNS(WSConstants.SIG_NS, "Reference");
        for (int i = 0; i < refs.getLength(); i++) {
            // URIs look like '#max', so dropping the first character leaves the id.
            uris.add(((org.w3c.dom.Element) refs.item(i)).getAttribute("URI").substring(1));
        }
        List<String> names = new ArrayList<>();
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            org.w3c.dom.Element e = (org.w3c.dom.Element) all.item(i);
            // Ids are matched both as wsu:Id and as plain Id, since signed elements carry either
            // form.
            if (uris.contains(e.getAttributeNS(WSConstants.WSU_NS, "Id")) || uris.contains(e.getAttribute("Id"))) {
                names.add(e.getLocalName());
            }
        }
        // Sorting makes the result independent of document order, so tests compare fixed
        // alphabetical lists.
        Collections.sort(names);
        return names;
    }

    private static org.w3c.dom.Element first(Document doc, String ns, String name) {
        // Returns null when no such element exists, which tests use to check that an element is
        // gone.
        return (org.w3c.dom.Element) doc.getElementsByTagNameNS(ns, name).item(0);
    }

    private static String text(Document doc, String ns, String name) {
        // Throws NullPointerException if the element is missing.
        return first(doc, ns, name).getTextContent();
    }
}
