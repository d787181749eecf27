/*
 * Holds the config key strings that SSLConfig reads, along with a key-id type name and the
 * character that separates protocol lists; the private constructor prevents instances.
 */
package com.talnoro.ssl;

public final class SSLConstants {

    public static final String SPECIFY_PROVIDED_CERTIFICATE = "specifyProvidedCertificate";
    public static final String SPECIFY_TRUSTED_CERTIFICATE = "specifyTrustedCertificate";
    public static final String VERIFY_CERTS = "verifyCerts";
    public static final String USE_SSL = "useSSL";
    public static final String PROVIDED_IDENTITY_STORE = "providedIdentityStore";
    public static final String TRUSTED_IDENTITY_STORE = "trustedIdentityStore";
    public static final String PROVIDED_KEY_SELECTED = "providedKeySelected";
    /**
     * The stored key is "performValidation"; changing the string changes which entry restoreState
     * reads.
     */
    public static final String PERFORM_AUTHENTICATION = "performValidation";

    public static final String TYPE = "keyId";

    public static final char PROTOCOL_LIST_SEPARATOR = ';';

    private SSLConstants() {
    }

}
