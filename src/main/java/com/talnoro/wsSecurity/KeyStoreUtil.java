/*
 * Loads key stores from files and wraps them as WSS4J Crypto objects. loadKeyStore opens a file of
 * the given format with its password. getMerlin takes the key store a SecurityInfo supplies and
 * uses that one store for both private keys and trusted certificates. Failures other than a
 * missing file are rethrown as WSSecurityException with the FAILURE code.
 */
package com.talnoro.wsSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSSecurityException;

public final class KeyStoreUtil {

    private KeyStoreUtil() {
    }

    /**
     * @return a Crypto whose key store and trust store are the info's key store
     */
    public static Crypto getMerlin(SecurityInfo info) throws WSSecurityException {
        try {
            Merlin merlin = new Merlin();
            KeyStore ks = info.getKeyStore();
            merlin.setKeyStore(ks);
            // The trust store is the same object as the key store, so certificates are trusted
            // only if they are entries in that store.
            merlin.setTrustStore(ks);
            return merlin;
        } catch (FileNotFoundException e) {
            // getKeyStore can report a missing store file; callers of getMerlin only see
            // WSSecurityException.
            throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, e);
        }
    }

    public static KeyStore loadKeyStore(File file, char[] password, KeyStoreType type)
            throws FileNotFoundException, WSSecurityException {
        try (InputStream in = new FileInputStream(file)) {
            // toString of the enum is its constant name, JKS or PKCS12, and these are also the JCA
            // key store type names.
            KeyStore ks = KeyStore.getInstance(type.toString());
            ks.load(in, password);
            return ks;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            throw new WSSecurityException(WSSecurityException.ErrorCode.FAILURE, e);
        }
    }
}
