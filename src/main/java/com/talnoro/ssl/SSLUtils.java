package com.talnoro.ssl;

import com.talnoro.config.Config;
import com.talnoro.identity.CertificateSettings;
import com.talnoro.identity.IdentityObject;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.analyze.AnalyzeEndpoint;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;

/**
 * Writes the legacy SSL configuration keys and builds SSLContexts from identity stores.
 */
public class SSLUtils {

    /**
     * Used when no protocol list is given; AnalyzeEndpoint.highest() knows it.
     */
    private static final String DEFAULT_PROTOCOL = "TLSv1.2";

    private SSLUtils() {}

    public static void carryOutDiagnostics(String host, String port, SslSettings settings, StringBuilder out) {
        new AnalyzeEndpoint(host, Integer.parseInt(port), settings).report(out);
    }

    public static void addUsageConfiguration(Config config, boolean useSsl, boolean provided, boolean trusted, boolean performAuth, boolean verifyCerts) {
        config.set(SSLConstants.USE_SSL, useSsl);
        config.set(SSLConstants.SPECIFY_PROVIDED_CERTIFICATE, provided);
        config.set(SSLConstants.SPECIFY_TRUSTED_CERTIFICATE, trusted);
        config.set(SSLConstants.PERFORM_AUTHENTICATION, performAuth);
        config.set(SSLConstants.VERIFY_CERTS, verifyCerts);
    }

    public static void addProvidedConfiguration(CertificateSettings settings, Config config) {
        config.set(SSLConstants.PROVIDED_IDENTITY_STORE, settings.getStoreID());
        config.set(SSLConstants.PROVIDED_KEY_SELECTED, settings.getKey());
    }

    /**
     * Null or blank gives an empty list. Entries are trimmed and empty ones dropped.
     */
    public static Iterable<String> splitProtocolList(String protocols, char sep) {
        List<String> ret = new ArrayList<>();
        if (protocols != null) {
            for (String p : protocols.split(Pattern.quote(String.valueOf(sep)))) {
                if (!p.trim().isEmpty()) {
                    ret.add(p.trim());
                }
            }
        }
        return ret;
    }

    public static SSLContext createSecureContext(String host, boolean useProvided, IdentityStoreResource providedStore, String keyAlias, boolean useTrusted, IdentityStoreResource trustedStore, boolean verify, boolean authenticate) {
        return createSecureContext(Collections.<String>emptyList(), host, useProvided, providedStore, keyAlias, useTrusted, trustedStore, verify, authenticate);
    }

    /**
     * The context uses the first listed protocol the JDK knows, TLSv1.2 when none is listed. A
     * given identity store is always presented, restricted to keyAlias when one is given. Without
     * useTrusted every peer is trusted; otherwise the trust store decides, with the host check
     * when authenticate and the date check when verify.
     */
    public static SSLContext createSecureContext(Iterable<String> protocols, String host, boolean useProvided, IdentityStoreResource identityStore, String keyAlias, boolean useTrusted, IdentityStoreResource trustStore, boolean verify, boolean authenticate) {
        SSLContext ctx = getContext(protocols);
        if (useProvided && identityStore == null) {
            throw new SSLConfigurationException(GHMessages.SSLKeyManager_noClientIdentityStoreConfigured);
        }
        if (useTrusted && trustStore == null) {
            throw new SSLConfigurationException(GHMessages.SSLUtils_invalidSSL);
        }
        try {
            KeyManager[] kms = identityStore == null ? null : createKeyManagers(identityStore, keyAlias);
            TrustManager[] tms;
            if (!useTrusted) {
                tms = AllTrustingSSLContext.trustAllCerts;
            } else {
                X509TrustManager tm = new SSLTrustManager(null, trustStore, host, true, verify, authenticate);
                tms = new TrustManager[] { verify ? new PerformClientValidation(tm) : tm };
            }
            ctx.init(kms, tms, null);
            return ctx;
        } catch (GeneralSecurityException | IOException e) {
            throw new SSLConfigurationException(GHMessages.SSLUtils_invalidSSL, e);
        }
    }

    private static SSLContext getContext(Iterable<String> protocols) {
        List<String> names = new ArrayList<>();
        protocols.forEach(names::add);
        if (names.isEmpty()) {
            names.add(DEFAULT_PROTOCOL);
        }
        for (String protocol : names) {
            try {
                return SSLContext.getInstance(protocol);
            } catch (NoSuchAlgorithmException e) {
                // try the next one
            }
        }
        throw new SSLConfigurationException(GHMessages.SSLUtils_noProtocols);
    }

    /**
     * Copies the private-key entries, each opened with its identity object's password, into a
     * store the KeyManagerFactory can read with a single password.
     */
    private static KeyManager[] createKeyManagers(IdentityStoreResource store, String requestedAlias) throws GeneralSecurityException, IOException {
        // A blank alias, as the legacy settings default to, selects no particular key.
        String keyAlias = StringUtils.isBlank(requestedAlias) ? null : requestedAlias;
        KeyStore source = store.getKeyStore();
        if (source == null) {
            throw new SSLConfigurationException(GHMessages.SSLKeyManager_noKeystoreConfigured);
        }
        char[] pass = "ssl".toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        keys.load(null, null);
        for (String alias : Collections.list(source.aliases())) {
            IdentityObject io = store.getIdentityObject(alias);
            if ((keyAlias == null || keyAlias.equals(alias)) && io != null && source.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                char[] keyPass = io.getPassword() == null ? new char[0] : io.getPassword().toCharArray();
                keys.setKeyEntry(alias, source.getKey(alias, keyPass), pass, source.getCertificateChain(alias));
            }
        }
        if (keys.size() == 0) {
            throw new SSLConfigurationException(keyAlias == null ? GHMessages.SSLKeyManager_noClientIdentityFound : MessageFormat.format(GHMessages.SSLKeyManager_aliasNotFound, keyAlias));
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        return kmf.getKeyManagers();
    }
}
