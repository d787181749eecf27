/*
 * Checks SAML 1 assertion handling in two ways: that the generator builds a signed assertion
 * carrying the test certificate, and that the token action puts it in the Security header next to
 * a body signature. Each test gets a fresh key store and an assertion parsed from the shared test
 * XML and set to sign with that store. Because of this, changes one test makes to the assertion
 * never reach the next. Results are read back with WSS4J's engine rather than the code's own
 * validator.
 */
package com.talnoro.wsSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnoro.wsSecurity.action.SAMLAssertionTokenAction;
import com.talnoro.wsSecurity.action.SecurityAction;
import com.talnoro.wsSecurity.action.SignBodyAction;
import com.talnoro.wsSecurity.action.SignPartAction;
import com.talnoro.wsSecurity.action.saml.Assertion;
import com.talnoro.wsSecurity.action.saml.AssertionTest;
import com.talnoro.wsSecurity.action.saml.SubjectStatement;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSDataRef;
import org.apache.wss4j.dom.engine.WSSecurityEngine;
import org.apache.wss4j.dom.engine.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLAuthorizationDecisionStatement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class SamlTest {

    /**
     * These namespaces locate the assertion's own elements and its XML signature elements in the
     * generated DOM.
     */
    private static final String SAML1 = "urn:oasis:names:tc:SAML:1.0:assertion";
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    @TempDir
    Path dir;

    private SecurityInfo[] info;
    private X509Certificate cert;
    private Assertion assertion;

    @BeforeEach
    void setUp() throws Exception {
        info = TestKeys.securityInfo(dir);
        CryptoType alias = new CryptoType(CryptoType.TYPE.ALIAS);
        alias.setAlias(TestKeys.ALIAS);
        // The certificate stored under the alias is what the assertion's signature must verify
        // against and what the subject confirmation must embed.
        cert = KeyStoreUtil.getMerlin(info[0]).getX509Certificates(alias)[0];
        // signed by the key with rsa-sha256; the authentication statement is holder-of-key
        assertion = Assertion.fromXML(AssertionTest.element(AssertionTest.XML));
        assertion.setKeystoreName(TestKeys.NAME);
        assertion.setKeystoreAlias(TestKeys.ALIAS);
        assertion.setKeystoreAliasPassword(TestKeys.PASSWORD);
        assertion.setSignatureAlgorithm(6);
        // With the public key included, the generator test expects this certificate inside the
        // subject confirmation.
        assertion.setIncludePublicKey(true);
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    void generatorGivesSignedAssertionWithHolderOfKeySubject() throws Exception {
        // The list comparison below is order-sensitive, so the generator must keep the statements
        // in the order authentication, attribute, authorization decision.
        SAMLAssertion sa = SAMLGenerator.getInstance(info, url -> url).generateAssertion(assertion);

        List<Class<?>> statements = new ArrayList<Class<?>>();
        for (Iterator<?> i = sa.getStatements(); i.hasNext();) {
            statements.add(i.next().getClass());
        }
        assertEquals(List.of(SAMLAuthenticationStatement.class, SAMLAttributeStatement.class,
                SAMLAuthorizationDecisionStatement.class), statements);
        assertTrue(sa.isSigned());
        // verify throws if the signature does not match the certificate's key, and that exception
        // is what fails the test.
        sa.verify(cert);

        Element dom = (Element) sa.toDOM(parse("<x/>"));
        Element method = (Element) dom.getElementsByTagNameNS(DS, "SignatureMethod").item(0);
        assertEquals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", method.getAttribute("Algorithm"));
        Element subjectConfirmation = (Element) dom.getElementsByTagNameNS(SAML1, "SubjectConfirmation").item(0);
        Element subjectCert = (Element) subjectConfirmation.getElementsByTagNameNS(DS, "X509Certificate").item(0);
        // Whitespace is stripped because the base64 text in the DOM may be wrapped over several
        // lines, while the encoder's output has no breaks.
        assertEquals(Base64.getEncoder().encodeToString(cert.getEncoded()),
                subjectCert.getTextContent().replaceAll("\\s", ""));
    }

    /**
     * SignBodyAction with the holder-of-key assertion; SignPartAction on the body with a sender-vouches one,
     * signed with its own key store or, having none, with the sign action's.
     */
    @ParameterizedTest
    @CsvSource({"false,true", "true,true", "true,false"})
    void samlTokenGoesIntoHeaderAndSignsTheBody(boolean part, boolean ownKeyStore) throws Exception {
        // The Body carries wsu:Id 'body' so that the part-signing case can name it with
        // setElementId.
        Document doc = parse("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header/>"
                + "<s:Body xmlns:wsu=\"" + WSConstants.WSU_NS + "\" wsu:Id=\"body\"><m:op xmlns:m=\"urn:test\">x</m:op></s:Body></s:Envelope>");
        SAMLAssertionTokenAction token = new SAMLAssertionTokenAction();
        token.setName("saml");
        token.setAssertion(assertion);
        SignBodyAction sign = new SignBodyAction();
        // Only the first statement's confirmation methods are replaced; setUp rebuilds the
        // assertion before each case, so the change lasts for this case only.
        if (part) {
            ((SubjectStatement) assertion.getStatements().iterator().next())
                    .setConfirmationMethods(List.of(SubjectStatement.ConfirmationMethod.SENDER_VOUCHES));
            SignPartAction signPart = new SignPartAction();
            signPart.setElementId("body");
            sign = signPart;
        }
        if (!ownKeyStore) {
            // With no key store name of its own, the engine is expected to report the assertion as
            // an unsigned SAML token.
            assertion.setKeystoreName(null);
        }
        sign.setName("sign");
        sign.setKeyStoreName(TestKeys.NAME);
        sign.setCertificateAlias(TestKeys.ALIAS);
        sign.setPassword(TestKeys.PASSWORD);
        sign.setSigningKeyType(123456789);
        sign.setKeyIdentifierReferenceIndex(0);
        sign.setKeyIdentifierType(1);
        sign.setAlgorithmIndex(5);

        // The assertion is added by the first action and the signature by the second.
        new WSSecurityActionProcessor(url -> url, doc).applyActionList(new SecurityAction[] {token, sign}, info);

        Element security = (Element) doc.getElementsByTagNameNS(WSConstants.WSSE_NS, "Security").item(0);
        NodeList assertions = security.getElementsByTagNameNS(SAML1, "Assertion");
        // Exactly one assertion must be present, so neither signing path may add a second copy.
        assertEquals(1, assertions.getLength());
        assertEquals(token.getGeneratedElementId(), ((Element) assertions.item(0)).getAttribute("AssertionID"));

        RequestData data = new RequestData();
        // Only a signature-verification crypto is set, because nothing in this message is
        // encrypted.
        data.setSigVerCrypto(KeyStoreUtil.getMerlin(info[0]));
        List<WSSecurityEngineResult> results = new WSSecurityEngine().processSecurityHeader(security, data).getResults();
        List<String> signed = new ArrayList<String>();
        for (WSSecurityEngineResult result : results) {
            // Each signature result lists the elements it covers; their local names are collected
            // so the Body can be found whatever its prefix.
            if ((Integer) result.get(WSSecurityEngineResult.TAG_ACTION) == WSConstants.SIGN) {
                for (WSDataRef ref : (List<WSDataRef>) result.get(WSSecurityEngineResult.TAG_DATA_REF_URIS)) {
                    signed.add(ref.getName().getLocalPart());
                }
            }
        }
        assertTrue(signed.contains("Body"));
        // An assertion with its own key store gives an ST_SIGNED result; a cleared key store name
        // gives ST_UNSIGNED. For example, case 'true,false' expects ST_UNSIGNED.
        int assertionAction = ownKeyStore ? WSConstants.ST_SIGNED : WSConstants.ST_UNSIGNED;
        assertTrue(results.stream().anyMatch(r -> (Integer) r.get(WSSecurityEngineResult.TAG_ACTION) == assertionAction));
    }
}
