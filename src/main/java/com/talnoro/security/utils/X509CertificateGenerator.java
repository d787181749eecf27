package com.talnoro.security.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

/**
 * Generates X509 certificates signed by a CA certificate and its private key.
 * <p>
 * This implementation assumes the following:
 * <ul>
 *   <li>both the CA certificate and the private key must reside in the same keystore;</li>
 *   <li>the private key password must match the keystore password.</li>
 * </ul>
 */
public class X509CertificateGenerator {

    static {
        // Registered at most once per JVM, because generate() names this provider when it signs.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Both fields are non-null once the constructor returns; the key signs every certificate
     * issued here.
     */
    private final X509Certificate caCert;
    private final PrivateKey pk;

    /**
     * A cacheable certificate specification.
     */
    public static class CertificateSpec {
        private final String subjectDn;
        private final PublicKey publicKey;
        private final List<String> dnsNames;
        private final List<String> ipAddresses;
        private final String signingAlgorithm;

        private CertificateSpec(String subjectDn, PublicKey publicKey, String signingAlgorithm) {
            this.subjectDn = subjectDn;
            this.publicKey = publicKey;
            // The SAN lists start empty, so a spec with no names produces a certificate without
            // the SAN extension.
            this.dnsNames = new ArrayList<String>();
            this.ipAddresses = new ArrayList<String>();
            this.signingAlgorithm = signingAlgorithm;
        }

        /**
         * @param dnsNames A collection of DNS names to use in the SAN extension field.
         */
        public void setDnsNames(Collection<String> dnsNames) {
            // Replaces, not appends: the latest call wins.
            this.dnsNames.clear();
            this.dnsNames.addAll(dnsNames);
        }

        /**
         * @param ipAddresses A collection of IP addresses to use in the SAN extension field.
         */
        public void setIpAddresses(Collection<String> ipAddresses) {
            this.ipAddresses.clear();
            this.ipAddresses.addAll(ipAddresses);
        }
    }

    private X509CertificateGenerator(X509Certificate caCert, PrivateKey pk) {
        // Both values are checked here, so the keystore loaders report a missing certificate or
        // key through this exception.
        if (caCert == null && pk == null) {
            throw new IllegalArgumentException("Both a CA Certificate and a Private Key must be specified");
        }
        if (caCert == null) {
            throw new IllegalArgumentException("A CA Certificate must be specified");
        }
        if (pk == null) {
            throw new IllegalArgumentException("A Private Key must be specified");
        }
        this.caCert = caCert;
        this.pk = pk;
    }

    /**
     * Statically load and construct a {@link X509CertificateGenerator} from the specified keystore.
     * @param ks the keystore from which to extract the CA certificate and its private key.
     * @param pkPassphrase the password to be used for retrieved the private key from the given keystore.
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws IllegalArgumentException if the CA Certificate and/or its private key cannot be retrieved from the given keystore.
     * This normally occurs when these entry types do not exist in the keystore, or
     * do exist but with different passphrases.
     */
    public static X509CertificateGenerator fromKeyStore(KeyStore ks, char[] pkPassphrase) throws KeyStoreException, NoSuchAlgorithmException, IllegalArgumentException {
        Certificate cert = null;
        PrivateKey pk = null;
        // Scanning stops once both a certificate and a key are found. Until then a later trusted
        // certificate entry replaces an earlier one, and a later key entry replaces an earlier
        // key and the certificate with its own.
        for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements() && (cert == null || pk == null);) {
            try {
                String alias = aliases.nextElement();
                if (ks.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
                    cert = ks.getCertificate(alias);
                    // A trusted entry whose certificate is not X.509 counts as not found.
                    if (!(cert instanceof X509Certificate)) {
                        cert = null;
                    }
                } else if (ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    // The same passphrase unlocks every key entry tried.
                    pk = (PrivateKey) ks.getKey(alias, pkPassphrase);
                    // The issuer is the key's own certificate, not a trusted entry read before it.
                    cert = ks.getCertificate(alias);
                }
            } catch (UnrecoverableEntryException | KeyStoreException | NoSuchAlgorithmException e) {
                Logger.getLogger(X509CertificateGenerator.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        return new X509CertificateGenerator((X509Certificate) cert, pk);
    }

    /**
     * Statically load and construct a {@link X509CertificateGenerator} from the specified keystore.
     * @param keyStoreUrl the URL to the JKS keystore from which to extract the CA certificate and its private key.
     * @param passchars the password to be used for retrieved the private key from the given keystore.
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws IllegalArgumentException if the CA Certificate and/or its private key cannot be retrieved from the given keystore.
     */
    public static X509CertificateGenerator fromJksUrl(URL keyStoreUrl, char[] passchars) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, IllegalArgumentException {
        KeyStore ks = KeyStore.getInstance("jks");
        // The keystore password also unlocks the private key, as the class contract requires.
        try (InputStream in = keyStoreUrl.openStream()) {
            ks.load(in, passchars);
        }
        return fromKeyStore(ks, passchars);
    }

    /**
     * Creates a {@link CertificateSpec} which is used to later generate an X509 Certificate
     * signed with this CA certificate and its corresponding private key.
     * @param subjectName the subject's CN, e.g "*.example.com".
     * @param publicKey the subject's public key
     * @return a CertificateSpec instance.
     * @see #createCertificateSpec(java.lang.String, java.security.PublicKey, java.lang.String)
     */
    public CertificateSpec createCertificateSpec(String subjectName, PublicKey publicKey) {
        // Defaults to the algorithm that signed the CA certificate, for example SHA256withRSA.
        return createCertificateSpec(subjectName, publicKey, caCert.getSigAlgName());
    }

    /**
     * Creates a {@link CertificateSpec} which is used to later generate an X509 Certificate
     * signed with the given signing algorithm.
     * @param subjectName the subject's CN, e.g "*.example.com".
     * @param publicKey the subject's public key.
     * @param signingAlgorithm the signature algorithm used to sign the certificate.
     * @return a CertificateSpec instance.
     */
    public CertificateSpec createCertificateSpec(String subjectName, PublicKey publicKey, String signingAlgorithm) {
        return new CertificateSpec(subjectName, publicKey, signingAlgorithm);
    }

    /**
     * Generates a new X509 certificate from the given spec.
     * @param spec a {@link CertificateSpec} response from a call to {@link #createCertificateSpec(java.lang.String, java.security.PublicKey)}.
     * @return an X509Certificate.
     * @throws GeneralSecurityException if the certificate cannot be generated or is not valid.
     */
    public synchronized X509Certificate generate(CertificateSpec spec) throws GeneralSecurityException {

        // Generate the certificate according to what's defined in the spec.
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(new BigInteger(64, new SecureRandom()).add(BigInteger.ONE));
        gen.setPublicKey(spec.publicKey);
        // The spec's subject is used as the CN value only; "host.example" becomes
        // "CN=host.example".
        gen.setSubjectDN(new X509Principal("CN=" + spec.subjectDn));

        List<ASN1Encodable> names = new ArrayList<ASN1Encodable>();
        addNames(names, GeneralName.dNSName, spec.dnsNames);
        addNames(names, GeneralName.iPAddress, spec.ipAddresses);
        // The SAN extension is added only when at least one DNS name or IP address was parsed.
        if (!names.isEmpty()) {
            GeneralNames subjectAltNames = new GeneralNames(new DERSequence(names.toArray(new ASN1Encodable[names.size()])));
            gen.addExtension(X509Extensions.SubjectAlternativeName, false, subjectAltNames);
        }

        gen.setIssuerDN(PrincipalUtil.getSubjectX509Principal(caCert));
        gen.setSignatureAlgorithm(spec.signingAlgorithm);
        // The issued certificate's validity window is copied from the CA, so it never outlives the
        // CA.
        gen.setNotBefore(caCert.getNotBefore());
        gen.setNotAfter(caCert.getNotAfter());

        // Links the certificate to the CA's key so that verifiers can pick the issuing key.
        DERObject parent = new AuthorityKeyIdentifierStructure(caCert).getDERObject();
        gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, parent);

        X509Certificate x509 = gen.generate(pk, BouncyCastleProvider.PROVIDER_NAME);
        // Throws a CertificateExpiredException or CertificateNotYetValidException, both
        // GeneralSecurityExceptions, when the current time is outside the CA's window.
        x509.checkValidity();
        return x509;
    }

    /**
     * Generate a certificate for the current local host.
     * <p>
     * In addition to the host name information, this also adds support
     * for "localhost" (DNS Name) along with "::1" and "127.0.0.1" (IP
     * addresses) to the SAN (Subject Alternative Names) extension field.
     * @param publicKey the public key of the subject to be used by the client.
     * @param signingAlgorithm the signing algorithm for the certificate being signed for the subject,
     * for instance SHA384withRSA.
     * @see #generateForLocalHost(java.security.PublicKey)
     * @return an X509Certificate.
     * @throws GeneralSecurityException
     * @throws UnknownHostException
     */
    public X509Certificate generateForLocalHost(PublicKey publicKey, String signingAlgorithm) throws GeneralSecurityException, UnknownHostException {
        /*
         * Calculate the hostname as well as all network addresses available
         * for that name.
         */
        String hostname = InetAddress.getLocalHost().getHostName();
        List<InetAddress> addresses = new ArrayList<InetAddress>();
        addresses.addAll(Arrays.asList(InetAddress.getAllByName(hostname)));

        /*
         * Calculate all the DNS names and IP addresses for this local host.
         */
        Set<String> dnsNames = new HashSet<String>();
        // Sets drop repeats, for example when the host name and the canonical name are the same.
        Set<String> ipAddresses = new HashSet<String>();
        for (InetAddress address : addresses) {
            dnsNames.add(address.getHostName());
            dnsNames.add(address.getCanonicalHostName());
            ipAddresses.add(address.getHostAddress());
        }
        dnsNames.add("localhost");
        ipAddresses.add("::1");
        ipAddresses.add("127.0.0.1");

        /*
         * Ensure that we are not adding the host IP addresses as a DNS name.
         */
        dnsNames.removeAll(ipAddresses);

        /*
         * Finally, generate the certificate for the hostname with the
         * specified host names and network addresses.
         */
        CertificateSpec spec = createCertificateSpec(hostname, publicKey, signingAlgorithm);
        spec.setDnsNames(dnsNames);
        spec.setIpAddresses(ipAddresses);
        return generate(spec);
    }

    /**
     * Generate a certificate for the current local host using the same signing
     * algorithm of the CA.
     * <p>
     * @param publicKey the public key of the subject to be used by the client.
     * @see #generateForLocalHost(java.security.PublicKey, java.lang.String)
     * @return an X509Certificate.
     * @throws GeneralSecurityException
     * @throws UnknownHostException
     */
    public X509Certificate generateForLocalHost(PublicKey publicKey) throws GeneralSecurityException, UnknownHostException {
        return generateForLocalHost(publicKey, caCert.getSigAlgName());
    }

    public Certificate getCaCertificate() {
        return caCert;
    }

    /**
     * A null list adds nothing. A name that GeneralName rejects is logged at INFO and left out
     * rather than failing the certificate.
     */
    private static void addNames(List<ASN1Encodable> names, int type, Iterable<String> strNames) {
        if (strNames == null) {
            return;
        }
        for (String name : strNames) {
            try {
                names.add(new GeneralName(type, name));
            } catch (IllegalArgumentException iae) {
                Logger.getLogger(X509CertificateGenerator.class.getName()).log(Level.INFO, name, iae);
            }
        }
    }
}
