/*
 * Converts a legacy SSLConfig into SslSettings, taking either an SSLConfig object or a raw Config
 * that is first restored into one. One trust store id and one identity store id are derived and
 * copied to both the client and the server side, so the two sides always match after migration.
 */
package com.talnoro.ssl;

import com.talnoro.config.Config;

public class SslConfigMigrator {

    private SslConfigMigrator() {}

    public static SslSettings migrate(SSLConfig sslConfig) {
        SslSettings ret = new SslSettings();
        ret.setUseSsl(sslConfig.isUseSsl());
        String trustStoreId = getTrustStoreId(sslConfig);
        ret.setClientTrustStoreId(trustStoreId);
        ret.setServerTrustStoreId(trustStoreId);

        String identityStoreId = getIdentityStoreId(sslConfig);
        ret.setClientIdentityStoreId(identityStoreId);
        ret.setServerIdentityStoreId(identityStoreId);
        // The key alias is copied only when a certificate is provided, the same condition that
        // yields an identity store id.
        if (sslConfig.isProvidedCertificate()) {
            ret.setServerKeyAlias(sslConfig.getCertificateSettings().getKey());
        }
        return ret;
    }

    public static SslSettings migrate(Config sslConfig) {
        SSLConfig config = new SSLConfig();
        config.restoreState(sslConfig);
        return migrate(config);
    }

    private static String getTrustStoreId(SSLConfig sslConfig) {
        if (sslConfig.isPerformAuthentication() && sslConfig.isTrustedCertificate()) {
            return sslConfig.getTrustedIdentityStore();
        }
        return null;
    }

    private static String getIdentityStoreId(SSLConfig sslConfig) {
        if (sslConfig.isProvidedCertificate()) {
            return sslConfig.getCertificateSettings().getStoreID();
        }
        return null;
    }
}
