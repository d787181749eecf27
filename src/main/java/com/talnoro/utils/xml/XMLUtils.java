/*
 * Creates XML transformer factories through the platform's standard TransformerFactory lookup.
 */
package com.talnoro.utils.xml;

import javax.xml.transform.TransformerFactory;

public final class XMLUtils {

    private XMLUtils() {
    }

    public static TransformerFactory newTransformerFactory() {
        return TransformerFactory.newInstance();
    }
}
