/*
 * Checks that KeyStoreUtil turns a JKS described by a SecurityInfo into a WSS4J Crypto that finds
 * the certificate by alias, opens the private key with the store password and trusts the
 * self-signed certificate. It also checks that loading fails on a wrong password, on a missing
 * file and on a store type name that is not supported.
 */
package com.talnoro.wsSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreUtilTest {

    @TempDir
    Path dir;

    @Test
    void jksLoadsIntoAWorkingCrypto() throws Exception {
        File jks = TestKeys.securityInfo(dir)[0].getKeyStoreFile();
        SecurityInfo info = new SecurityInfo("keys", jks, KeyStoreType.getInstance("jks"), "password");
        Crypto crypto = KeyStoreUtil.getMerlin(info);
        CryptoType byAlias = new CryptoType(CryptoType.TYPE.ALIAS);
        byAlias.setAlias("key");
        X509Certificate[] certs = crypto.getX509Certificates(byAlias);
        assertEquals("CN=test", certs[0].getSubjectX500Principal().getName());
        PrivateKey key = crypto.getPrivateKey("key", "password");
        assertNotNull(key);
        // verifyTrust throws a WSSecurityException when the chain is not trusted, so returning
        // normally is the check.
        crypto.verifyTrust(certs, false, null, null);

        assertThrows(WSSecurityException.class,
                () -> KeyStoreUtil.loadKeyStore(jks, "wrong".toCharArray(), KeyStoreType.JKS));
        assertThrows(FileNotFoundException.class,
                () -> KeyStoreUtil.loadKeyStore(new File(dir.toFile(), "none.jks"), "x".toCharArray(), KeyStoreType.JKS));
        assertThrows(IllegalArgumentException.class, () -> KeyStoreType.getInstance("jceks"));
    }
}
