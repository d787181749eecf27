/*
 * Produces an in-memory JKS keystore holding a fresh 2048-bit RSA key pair from the Bouncy Castle
 * provider, together with a certificate chain for that key. The supplied generator issues the leaf
 * certificate for the new public key and provides the CA chain that follows it. The private key is
 * stored under alias "pk" with the caller's password, and the leaf alone is also stored as a
 * trusted certificate under "cert".
 */
package com.talnoro.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * Generate a keystore.
 *
 */
public class CertificateKeyStoreGenerator {

    /**
     * Generate a keystore and return it populated by a certificate
     * for 'localhost' along with the CA certificate chain.
     *
     */
    public static KeyStore generate(final X509CertificateGenerator generator, final char[] password) throws GeneralSecurityException, IOException, OperatorCreationException {
        final KeyStore ks = KeyStore.getInstance("jks");
        // Loading with a null stream creates an empty keystore. A KeyStore must be loaded before
        // entries can be set.
        ks.load(null);
        final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "BC");
        final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        keyGen.initialize(2048, random);
        final KeyPair kp = keyGen.generateKeyPair();
        // The chain has one slot more than the CA chain. For example, a CA chain of 2 yields
        // [leaf, ca0, ca1], with the leaf first, the order setKeyEntry expects.
        Certificate[] chain = new Certificate[generator.getCaCertificateChain().length+1];
        int index = 0;
        chain[index++] = generator.generateForLocalHost(kp.getPublic());
        for(final Certificate c : generator.getCaCertificateChain()) {
            chain[index++] = c;
        }
        ks.setKeyEntry("pk", kp.getPrivate(), password, chain);
        // chain[0] is the freshly issued leaf certificate.
        ks.setCertificateEntry("cert", chain[0]);
        return ks;
    }
}
