/*
 * Creates an in-memory JKS store holding a new 2048-bit RSA key pair. The private key is stored
 * under alias "pk" with a chain of the generated certificate followed by the generator's CA
 * certificate, and the certificate alone is stored under "cert".
 */
package com.talnoro.security.utils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;

public class CertificateKeyStoreGenerator {

    public static KeyStore generate(X509CertificateGenerator generator, char[] password) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("jks");
        // Loading with null initialises an empty store. Without it, setKeyEntry throws
        // KeyStoreException.
        ks.load(null);

        // The "BC" provider must already be registered, or this throws NoSuchProviderException.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance( "RSA", "BC" );
        SecureRandom random = SecureRandom.getInstance( "SHA1PRNG");
        keyGen.initialize( 2048, random );

        KeyPair kp = keyGen.generateKeyPair();

        Certificate cert = generator.generateForLocalHost( kp.getPublic() );

        // The password protects only the key entry. The store itself is never written out here.
        ks.setKeyEntry("pk", kp.getPrivate(), password, new Certificate[] { cert, generator.getCaCertificate() } );
        ks.setCertificateEntry("cert", cert);

        return ks;
    }
}
