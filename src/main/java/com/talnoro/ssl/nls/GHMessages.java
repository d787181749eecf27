/*
 * Holds the message strings as public static fields, which Eclipse NLS fills from a resource
 * bundle when the class loads.
 */
package com.talnoro.ssl.nls;

import org.eclipse.osgi.util.NLS;

/**
 * Utility class for accessing the national language support bundle.
 */
public class GHMessages extends NLS {
    /**
     * The bundle name is the class's fully qualified name, so NLS looks for the properties file
     * beside this class's package path.
     */
    private final static String BUNDLE_NAME = GHMessages.class.getName();

    public static String SSLUtils_noProtocols;
    public static String SSLUtils_invalidSSL;

    public static String SSLTrustManager_hostNameMatchFail;

    public static String SSLTrustManager_principalMatchFail;

    public static String SSLTrustManager_nullHostError;

    //
    // Prevent instantiation
    //

    private GHMessages() {}

    static {
        // Fills each public static String field whose name matches a bundle key. Fields declared
        // below keep these values because they have no initializers.
        NLS.initializeMessages(BUNDLE_NAME, GHMessages.class);
    }

    public static String SslSettingsUtils_trustStoreNotFound;

    public static String SslSettingsUtils_clientTrustStoreNotFound;

    public static String SslSettingsUtils_clientIdentStoreNotFound;

    public static String SslSettingsUtils_idNotNull;

    public static String SslSettingsUtils_identityNotFound;

    public static String SslSettingsUtils_keyNotconfigured;
}
