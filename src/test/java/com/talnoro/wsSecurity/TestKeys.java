package com.talnoro.wsSecurity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Key stores for tests: a fresh JKS file holding one RSA key entry with a self-signed certificate.
 */
public final class TestKeys {

    /** The SecurityInfo name, alias and passwords (store and key) of the key store. */
    public static final String NAME = "keys";
    public static final String ALIAS = "key";
    public static final String PASSWORD = "password";

    private TestKeys() {
    }

    /**
     * Writes keys.jks into dir and returns it as the one SecurityInfo named {@link #NAME}.
     */
    public static SecurityInfo[] securityInfo(Path dir) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name dn = new X500Name("CN=test");
        long now = System.currentTimeMillis();
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 86400000L * 365), dn,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setKeyEntry(ALIAS, pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] {cert});
        File file = dir.resolve("keys.jks").toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, PASSWORD.toCharArray());
        }
        return new SecurityInfo[] {new SecurityInfo(NAME, file, KeyStoreType.JKS, PASSWORD)};
    }
}
