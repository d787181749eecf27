/*
 * Runs an LTPA action against a local HTTP stub, together with a part-signing action that refers
 * to it by index, then checks the token placed in the header and the signature over it. The LTPA
 * action fetches a token from the stub's endpoint with the stub's user and password. The sign
 * action, pointed at action 0, signs the element that action produced. The message is then
 * serialized and parsed again, so verification runs on the text a receiver would see.
 */
package com.talnoro.wsSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.wss4j.common.WSS4JConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;
import com.talnoro.ltpa.LtpaStub;
import com.talnoro.ssl.SslSettings;
import com.talnoro.wsSecurity.action.LTPAAction;
import com.talnoro.wsSecurity.action.SecurityAction;
import com.talnoro.wsSecurity.action.SignPartAction;

class LTPAActionTest {

    @TempDir
    Path dir;

    @Test
    void ltpaTokenIsAddedAndSignedByIndex() throws Exception {
        // The stub is stopped in the finally block so its port is freed even when an assertion
        // fails.
        HttpServer server = LtpaStub.start(null, null);
        try {
            LTPAAction ltpa = new LTPAAction();
            ltpa.setEndpoint(LtpaStub.endpoint(server, new SslSettings()));
            ltpa.setUsername(LtpaStub.USER);
            ltpa.setPassword(LtpaStub.PASSWORD);
            SignPartAction sign = new SignPartAction();
            sign.setKeyStoreName(TestKeys.NAME);
            sign.setCertificateAlias(TestKeys.ALIAS);
            sign.setPassword(TestKeys.PASSWORD);
            sign.setAlgorithmIndex(6);
            sign.setKeyIdentifierType(2);
            // Index 0 is the position of the LTPA action in the array passed to applyActionList,
            // so the signature references the token that action adds.
            sign.setElementReferenceIndex(0);
            SecurityInfo[] keys = TestKeys.securityInfo(dir);

            Document doc = parse("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<soap:Header/><soap:Body><m xmlns=\"urn:t\"/></soap:Body></soap:Envelope>");
            new WSSecurityActionProcessor(url -> url, doc).applyActionList(new SecurityAction[] { ltpa, sign }, keys);

            // issuer-serial signing adds no BinarySecurityToken of its own
            Element bst = (Element) doc.getElementsByTagNameNS(WSS4JConstants.WSSE_NS, "BinarySecurityToken").item(0);
            // The token's wsu:Id must match the id the action reports, because the signature
            // Reference checked below points at '#' plus that id.
            assertEquals(ltpa.getGeneratedElementId(), bst.getAttributeNS(WSS4JConstants.WSU_NS, "Id"));
            assertEquals("ltpa:LTPAv2", bst.getAttribute("ValueType"));
            assertEquals("http://www.ibm.com/websphere/appserver/tokentype", bst.lookupNamespaceURI("ltpa"));
            // The MIME decoder tolerates line breaks in the element text; the check needs only the
            // start of the decoded token.
            String token = new String(Base64.getMimeDecoder().decode(bst.getTextContent()), StandardCharsets.UTF_8);
            assertTrue(token.startsWith("u:alice%"), token);
            Element ref = (Element) doc.getElementsByTagNameNS(WSS4JConstants.SIG_NS, "Reference").item(0);
            assertEquals("#" + ltpa.getGeneratedElementId(), ref.getAttribute("URI"));

            // the signature holds once the message is sent and read back
            Document received = parse(serialize(doc));
            // A null actor, password handler and decryption crypto are enough here: the message is
            // signed, not encrypted, so only the signature crypto built from the test key store is
            // used.
            new WSSecurityActionProcessor(url -> url, received).validateAndDecrypt(null, null, null,
                    KeyStoreUtil.getMerlin(keys[0]));
        } finally {
            server.stop(0);
        }
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String serialize(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }
}
