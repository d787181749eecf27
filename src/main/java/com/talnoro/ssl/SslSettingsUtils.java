/*
 * Builds SSLContext instances for the server and client sides from SslSettings, resolving each
 * store id through the AuthenticationManager. A configured id whose store is not found, or a
 * server identity without a key alias, throws SSLConfigurationException before any context is
 * built. Both sides split the protocol override the same way and funnel into createContext.
 */
package com.talnoro.ssl;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.security.nls.GHMessages;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.operator.OperatorCreationException;

public class SslSettingsUtils {

    /**
     * Built lazily by generateIdentityStoreForLocalhost and shared by every later server context
     * that has no identity store configured.
     */
    private static KeyIdStore localhostIdentity;

    private SslSettingsUtils() {}

    public static SSLContext createServerContext(AuthenticationManager am, SslSettings settings) {
        IdentityStoreResource identityStore;
        String key;
        if (settings.getServerIdentityStoreId() == null) {
            // No identity store configured: use a generated localhost identity
            try {
                // The "pk" alias matches the entry whose password
                // generateIdentityStoreForLocalhost sets. Throwables.propagate wraps checked
                // exceptions in an unchecked one and rethrows unchecked ones as they are.
                identityStore = generateIdentityStoreForLocalhost(am.getCertificateGenerator());
                key = "pk";
            } catch (Exception ex) {
                throw Throwables.propagate(ex);
            }
        } else {
            identityStore = getStore(am, settings.getServerIdentityStoreId());
            if (identityStore == null) {
                throw new SSLConfigurationException(GHMessages.SslSettingsUtils_identityNotFound);
            }
            key = settings.getServerKeyAlias();
            if (StringUtils.isBlank(key)) {
                throw new SSLConfigurationException(GHMessages.SslSettingsUtils_keyNotconfigured);
            }

        }

        // A trust store is optional on the server; leaving it null makes the trust-related flags
        // passed by createContext false.
        IdentityStoreResource trustStore = null;
        if (settings.getServerTrustStoreId() != null) {
            trustStore = getStore(am, settings.getServerTrustStoreId());
            if (trustStore == null) {
                throw new SSLConfigurationException(GHMessages.SslSettingsUtils_trustStoreNotFound);
            }
        }

        return createContext(SSLUtils.splitProtocolList(settings.getSslProtocolOverride(), SSLConstants.PROTOCOL_LIST_SEPARATOR), null,  identityStore, key, trustStore);
    }

    public static SSLContext createClientContext(AuthenticationManager am, SslSettings settings, String host) {
        IdentityStoreResource identityStore = null;
        IdentityStoreResource trustStore = null;

        if (settings.getClientIdentityStoreId() != null) {
            identityStore = getStore(am, settings.getClientIdentityStoreId());
            if (identityStore == null) {
                throw new SSLConfigurationException(GHMessages.SslSettingsUtils_clientIdentStoreNotFound);
            }
        }
        if (settings.getClientTrustStoreId() != null) {
            trustStore = getStore(am, settings.getClientTrustStoreId());
            if (trustStore == null) {
                throw new SSLConfigurationException(GHMessages.SslSettingsUtils_clientTrustStoreNotFound);
            }
        }

        // The client never passes a key alias, so the key flag in createContext is false, and both
        // client stores may be null.
        return createContext(SSLUtils.splitProtocolList(settings.getSslProtocolOverride(), SSLConstants.PROTOCOL_LIST_SEPARATOR), host,  identityStore, null, trustStore);
    }

    /**
     * Turns the presence of a key alias and of a trust store into the boolean arguments; host is
     * null for server contexts.
     */
    private static SSLContext createContext(Iterable<String> protocols, String host, IdentityStoreResource identityStore, String key, IdentityStoreResource trustStore) {
        return SSLUtils.createSecureContext(
                protocols,
                host,
                key != null,
                identityStore,
                key,
                trustStore != null,
                trustStore,
                trustStore != null,
                trustStore != null);
    }

    /**
     * Returns whatever the manager yields, which can be null for an unknown id, so each caller
     * checks the result. A null id is rejected with a NullPointerException carrying a message; the
     * callers in this document test for null before calling.
     */
    public static IdentityStoreResource getStore(AuthenticationManager am, String id) {
        if (id != null) {
            return am.getIdentityStore(id);
        } else {
            throw new NullPointerException(GHMessages.SslSettingsUtils_idNotNull);
        }
    }

    /**
     * Synchronized so that concurrent first calls generate only one key store. After the first
     * success, later calls return the cached store and ignore their generator argument.
     */
    private static synchronized IdentityStoreResource generateIdentityStoreForLocalhost(X509CertificateGenerator cf) throws GeneralSecurityException, IOException, OperatorCreationException {
        if (localhostIdentity == null) {
            final String phrase = "passphrase";
            KeyStore ks = CertificateKeyStoreGenerator.generate(cf, phrase.toCharArray());
            localhostIdentity = new KeyIdStore();
            localhostIdentity.setKeyStore(ks);
            localhostIdentity.initialiseIdentityObjects();
            localhostIdentity.setPassword(phrase);
            localhostIdentity.getIdentityObject("pk").setPassword(phrase);
        }
        return localhostIdentity;

    }

}
