/*
 * Tests that an assertion's setup survives every route in and out of the code. It is read from
 * XML, either inside a SAMLToken action or through Assertion.fromXML, and written back with toXML.
 * It is also saved to a Config and restored into a fresh Assertion. Each result is compared as
 * compact XML text with the source. Other tests check that the key store password is saved
 * encrypted and that toXML rejects an incomplete assertion with a reason code. The tests share
 * only the XML constant and the two helpers.
 */
package com.talnoro.wsSecurity.action.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.wsSecurity.CryptUtils;
import com.talnoro.wsSecurity.action.SAMLAssertionTokenAction;
import com.talnoro.wsSecurity.action.SecurityAction;

import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.junit.jupiter.api.Test;

public class AssertionTest {

    /** Three statements (the first holder-of-key with key store "keys", alias "key"), conditions and advice. */
    public static final String XML = "<SAMLAssertion includePublicKey=\"false\" issuer=\"urn:issuer\" minorVersion=\"1\">"
            + "<ConditionValidityPeriod relativeValues=\"true\" before=\"300\" after=\"600\"/>"
            + "<Conditions><SAMLAudienceRestrictionCondition><name>urn:audience</name></SAMLAudienceRestrictionCondition>"
            + "<SAMLDoNotCacheCondition/></Conditions>"
            + "<Advice><SAMLAdvice type=\"VALUE\">advice</SAMLAdvice></Advice>"
            + "<Statements>"
            + "<SAMLAuthenticationStatement authenticationMethod=\"PASSWORD\" ipAddress=\"127.0.0.1\">"
            + "<SAMLSubject keystoreName=\"keys\" keystoreAlias=\"key\"><SAMLNameIdentifier name=\"alice\" format=\"UNSPECIFIED\"/>"
            + "<ConfirmationMethod>HOLDER_OF_KEY</ConfirmationMethod></SAMLSubject></SAMLAuthenticationStatement>"
            + "<SAMLAttributeStatement><SAMLSubject><SAMLNameIdentifier name=\"alice\"/></SAMLSubject>"
            + "<SAMLAttribute lifetime=\"0\" name=\"role\" namespace=\"urn:roles\"><Value>admin</Value></SAMLAttribute>"
            + "</SAMLAttributeStatement>"
            + "<SAMLAuthorizationDecisionStatement decision=\"PERMIT\" resourceURI=\"urn:resource\">"
            + "<SAMLSubject><SAMLNameIdentifier name=\"alice\"/></SAMLSubject>"
            + "<SAMLAction data=\"read\" namespace=\"RWEDC\"/><Evidence type=\"String\">evidence</Evidence>"
            + "</SAMLAuthorizationDecisionStatement>"
            + "</Statements></SAMLAssertion>";

    /**
     * Detaching the root frees it from its parsed document, so the element can stand alone or be
     * nested elsewhere.
     */
    public static Element element(String xml) throws Exception {
        return new SAXBuilder().build(new StringReader(xml)).detachRootElement();
    }

    private static String text(Element e) {
        // Compact output puts everything on one line and trims whitespace, so two equal strings
        // mean the same elements, attribute order and text. toXML must therefore keep the source's
        // attribute order.
        return new XMLOutputter(Format.getCompactFormat()).outputString(e);
    }

    @Test
    void loadedAssertionIsWrittenAndSavedUnchanged() throws Exception {
        Element action = element("<Action type=\"SAMLToken\" name=\"saml\">" + XML + "</Action>");
        // The cast expects type "SAMLToken" to yield a SAMLAssertionTokenAction; any other class
        // ends the test with a ClassCastException.
        SAMLAssertionTokenAction st = (SAMLAssertionTokenAction) SecurityAction.fromElement(action);
        String expected = text(element(XML));
        assertEquals(expected, text(st.getAssertion().toXML()));

        // The assertion's saved state sits under the child "config" of the action's configuration.
        // Restoring it into a new Assertion must give back the same XML.
        Config saved = st.getConfiguration().getChild("config");
        Assertion restored = new Assertion();
        restored.restoreState(saved);
        assertEquals(expected, text(restored.toXML()));
    }

    @Test
    void keyStorePasswordIsSavedEncryptedAndRestoredInEitherForm() throws Exception {
        Assertion a = Assertion.fromXML(element(XML));
        a.setKeystoreName("keys");
        a.setKeystoreAlias("key");
        a.setKeystoreAliasPassword("secret");
        Config saved = new SimpleXMLConfig();
        a.saveState(saved);
        // The password entry must not be saved as plain text; CryptUtils decides what counts as
        // encrypted.
        assertTrue(CryptUtils.isEncrypted(saved.getString("password")));
        Assertion restored = new Assertion();
        restored.restoreState(saved);
        assertEquals("secret", restored.getKeystoreAliasPassword());

        // Overwriting the entry with the plain value checks that restoreState accepts an
        // unencrypted password too.
        saved.set("password", "secret");
        Assertion plain = new Assertion();
        plain.restoreState(saved);
        assertEquals("secret", plain.getKeystoreAliasPassword());
    }

    /** A subject that names a key store but no alias, read from XML or from its saved Config. */
    @Test
    void subjectWithoutKeyStoreAliasIsWritten() throws Exception {
        // Only the alias attribute of the first subject is dropped, leaving keystoreName="keys" on
        // its own. Both toXML and the Config round trip must keep it that way.
        String xml = XML.replace(" keystoreAlias=\"key\"", "");
        String expected = text(element(xml));
        Assertion loaded = Assertion.fromXML(element(xml));
        assertEquals(expected, text(loaded.toXML()));

        Config saved = new SimpleXMLConfig();
        loaded.saveState(saved);
        Assertion restored = new Assertion();
        restored.restoreState(saved);
        assertEquals(expected, text(restored.toXML()));
    }

    @Test
    void incompleteAssertionNamesItsReason() throws Exception {
        // Each case breaks one rule and expects toXML to throw, naming that rule as the reason.
        Assertion noIssuer = Assertion.fromXML(element(XML.replace(" issuer=\"urn:issuer\"", "")));
        assertEquals(InvalidObjectException.Reason.ISSUER,
                assertThrows(InvalidObjectException.class, noIssuer::toXML).getReason());

        Assertion noAttributeValue = Assertion.fromXML(element(XML.replace("<Value>admin</Value>", "")));
        InvalidObjectException e = assertThrows(InvalidObjectException.class, noAttributeValue::toXML);
        assertEquals(InvalidObjectException.Reason.ATTRIBUTE_VALUES, e.getReason());
        // The message is checked word for word, so changing its text breaks this test.
        assertEquals("An attribute requires one or more values", e.getMessage());

        // The XML is complete, but setting an assertion-level key store and alias without a
        // password makes toXML reject it.
        Assertion keyStoreWithoutPassword = Assertion.fromXML(element(XML));
        keyStoreWithoutPassword.setKeystoreName("keys");
        keyStoreWithoutPassword.setKeystoreAlias("key");
        assertEquals(InvalidObjectException.Reason.KEYSTORE_ALIAS_PASSWORD,
                assertThrows(InvalidObjectException.class, keyStoreWithoutPassword::toXML).getReason());
    }
}
