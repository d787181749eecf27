/*
 * Helpers for SAML actions. The security info map is built by delegating to
 * WSSecurityActionProcessor. The two conversion methods turn XML text into a DOM element and an
 * element back into text. Both catch every Throwable and report failure as null, so callers must
 * test for null instead of catching exceptions.
 */
package com.talnoro.wsSecurity.action.saml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.talnoro.utils.xml.XMLUtils;
import com.talnoro.wsSecurity.SecurityInfo;
import com.talnoro.wsSecurity.WSSecurityActionProcessor;

public final class SAMLUtils {

    private SAMLUtils() {
    }

    public static Map<String, SecurityInfo> buildSecurityInfoMap(SecurityInfo[] info) {
        return WSSecurityActionProcessor.buildSecurityInfoMap(info);
    }

    /**
     * @return the document element of the parsed text, or null when it cannot be parsed
     */
    public static Element stringToElementEatThrowable(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps each element's namespace URI, which lookups by namespace
            // in SAML assertions rely on.
            factory.setNamespaceAware(true);
            // Only the document element is returned, so comments or processing instructions
            // outside it are dropped.
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * @return the element as text without an XML declaration, or null when it cannot be written
     */
    public static String elementToStringEatThrowable(Element element) {
        try {
            Transformer transformer = XMLUtils.newTransformerFactory().newTransformer();
            // Without this option the identity transformer writes an XML declaration first, which
            // would get in the way when the text is embedded in another document.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            // The identity transform copies the element and its whole subtree into the writer
            // unchanged.
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Throwable t) {
            return null;
        }
    }
}
