/*
 * Tests SSLTrustManager's chain and host-name checks, and the serial numbers of certificates
 * issued by the inbuilt CA. The static helpers, which SslSettingsTest also imports, build
 * KeyIdStore objects: one from a freshly generated key store signed by the inbuilt CA, and one
 * holding a single trusted certificate. store sets PW on the store and on every identity object it
 * lists. inbuiltCa reads the CA certificate from the file kept in the same directory as the
 * inbuilt key store.
 */
package com.talnoro.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.security.nls.GHMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SSLTrustManagerTest {

    static final String PW = "passphrase";

    /** A localhost key ("pk") signed by the inbuilt CA, plus its certificate ("cert"). */
    static KeyIdStore generatedStore() throws Exception {
        return store(CertificateKeyStoreGenerator.generate(AuthenticationManager.getInstance().getCertificateGenerator(), PW.toCharArray()));
    }

    static KeyIdStore trustStore(X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("trusted", cert);
        return store(ks);
    }

    /**
     * Identity objects are initialised from the key store set just before, and each one is given
     * PW, the password the generated key store was made with.
     */
    static KeyIdStore store(KeyStore ks) {
        KeyIdStore store = new KeyIdStore();
        store.setKeyStore(ks);
        store.initialiseIdentityObjects();
        store.setPassword(PW);
        store.getIdentityObjects().forEachRemaining(io -> io.setPassword(PW));
        return store;
    }

    static X509Certificate inbuiltCa() throws Exception {
        File dir = new File(AuthenticationManager.getInbuiltKeyStorePath()).getParentFile();
        try (InputStream in = new FileInputStream(new File(dir, AuthenticationManager.getInbuiltCertificateFileName()))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    void acceptsChainFromTrustStoreAndRefusesWrongHost() throws Exception {
        KeyIdStore trust = trustStore(inbuiltCa());
        // The pk chain is signed by the inbuilt CA, which is the one certificate trust holds.
        X509Certificate[] chain = generatedStore().getIdentityObject("pk").getCertificateChain();

        new SSLTrustManager(null, trust, "localhost", true, true, true).checkServerTrusted(chain, "RSA");
        new SSLTrustManager(null, trust, "127.0.0.1", true, true, true).checkServerTrusted(chain, "RSA");

        CertificateException e = assertThrows(CertificateException.class,
                () -> new SSLTrustManager(null, trust, "wrong.example", true, true, true).checkServerTrusted(chain, "RSA"));
        assertEquals(MessageFormat.format(GHMessages.SSLTrustManager_hostNameMatchFail, "wrong.example"), e.getMessage());
    }

    @Test
    void wildcardNameMatchesExactlyOneLeadingLabel() throws Exception {
        // A certificate for *.example.test; the CA's public key serves as its subject key, since
        // only the names are checked here.
        X509Certificate cert = AuthenticationManager.getInstance().getCertificateGenerator().generate(
                X509CertificateGenerator.createCertificateSpec("*.example.test", inbuiltCa().getPublicKey()));
        SSLTrustManager www = new SSLTrustManager(null, null, "www.example.test", false, false, true);
        www.checkCN(cert);
        www.checkAlternativeNames(cert.getSubjectAlternativeNames());
        for (String host : List.of("example.test", "a.www.example.test")) {
            SSLTrustManager tm = new SSLTrustManager(null, null, host, false, false, true);
            assertThrows(CertificateException.class, () -> tm.checkCN(cert));
            assertThrows(CertificateException.class, () -> tm.checkAlternativeNames(cert.getSubjectAlternativeNames()));
        }
    }

    @Test
    void manyCertificatesFromTheInbuiltCaHaveDistinctPositiveSerials() throws Exception {
        X509CertificateGenerator generator = AuthenticationManager.getInstance().getCertificateGenerator();
        PublicKey key = inbuiltCa().getPublicKey();
        Set<BigInteger> serials = new HashSet<>();
        // 1500 certificates in a row: each serial must be positive, and HashSet.add returns false
        // on a repeat, which catches a serial issued twice.
        for (int i = 0; i < 1500; i++) {
            BigInteger serial = generator.generate(X509CertificateGenerator.createCertificateSpec("host" + i, key)).getSerialNumber();
            assertTrue(serial.signum() > 0, serial.toString());
            assertTrue(serials.add(serial), "serial " + serial + " issued twice");
        }
    }
}
