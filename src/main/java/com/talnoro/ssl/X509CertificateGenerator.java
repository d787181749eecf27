/*
 * Issues X.509 certificates signed with a CA certificate and private key, using the Bouncy Castle
 * provider and builders. A generator is made either through the package-private constructor or
 * from a JKS key store loaded from a URL, in which case a private-key entry with an X.509
 * certificate becomes the CA. Callers get a CertificateSpec from createCertificateSpec, set its
 * DNS and IP names, and pass it to generate. generate builds the certificate with subject
 * alternative names and an authority key identifier, then signs it. generateForLocalHost fills a
 * spec from the local host's resolved names and addresses plus loopback entries.
 */
package com.talnoro.ssl;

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
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509CertificateGenerator {

    private static final Pattern IPv4_MATCHER_PATTERN = Pattern.compile("^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$");

    static {
        // Ensure Bouncy Castle provider is available.
        if(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Holds the subject name, public key and SAN lists for one certificate; the constructor is
     * private, so instances come from createCertificateSpec or generateForLocalHost, and generate
     * reads the fields directly.
     */
    public static class CertificateSpec {
        /**
         * Used as a common-name value, not a full DN: generate prefixes "CN=" and also adds it as
         * a subject alternative name.
         */
        private final String subjectDn;
        private final PublicKey publicKey;
        private final List<String> dnsNames;
        private final List<String> ipAddresses;

        private CertificateSpec(String subjectDn, PublicKey publicKey) {
            this.subjectDn = subjectDn;
            this.publicKey = publicKey;
            this.dnsNames = new ArrayList<>();
            this.ipAddresses = new ArrayList<>();
        }

        /**
         * Replaces rather than appends: a second call discards the names from the first. The
         * elements are copied into this spec's own list, and a null argument makes addAll throw
         * NullPointerException.
         */
        public void setDnsNames(Collection<String> dnsNames) {
            this.dnsNames.clear();
            this.dnsNames.addAll(dnsNames);
        }

        /**
         * Same replace-not-append rule as setDnsNames.
         */
        public void setIpAddresses(Collection<String> ipAddresses) {
            this.ipAddresses.clear();
            this.ipAddresses.addAll(ipAddresses);
        }

    }

    private final X509Certificate caCert;
    private final PrivateKey pk;
    /**
     * Never null after construction, because a null chain is turned into an empty array.
     */
    private final Certificate[] caCertChain;

    /**
     * Rejects a missing certificate or key, reporting both when both are null; the chain may be
     * null.
     */
    X509CertificateGenerator(X509Certificate caCert, PrivateKey pk, Certificate[] caCertChain) {
        if( caCert == null && pk == null ) {
            throw new IllegalArgumentException("Both a CA Certificate and a Private Key must be specified");
        }
        if( caCert == null ) {
            throw new IllegalArgumentException("A CA Certificate must be specified");
        }
        if( pk == null ) {
            throw new IllegalArgumentException("A Private Key must be specified");
        }

        this.caCert = caCert;
        this.pk = pk;

        this.caCertChain = (caCertChain != null) ? caCertChain : new Certificate[0];
    }

    /**
     * Scans aliases until both a certificate and a key are held, so the first private-key entry
     * with an X.509 certificate and a recoverable key wins. A failing entry is logged and skipped.
     * If the last matching entry's key can't be recovered, cert is set but pk stays null, and the
     * constructor then throws.
     */
    private static X509CertificateGenerator fromKeyStore(KeyStore ks, char[] pkPassphrase)
            throws KeyStoreException, NoSuchAlgorithmException, IllegalArgumentException {

        X509Certificate cert = null;
        PrivateKey pk = null;
        Certificate[] chain = null;

        Enumeration<String> aliases = ks.aliases();
        while( aliases.hasMoreElements() && (cert == null || pk == null)) {
            try {
                String alias = aliases.nextElement();

                if(ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    Certificate c = ks.getCertificate(alias);
                    if(c instanceof X509Certificate) {
                        cert = (X509Certificate)c;
                        chain = ks.getCertificateChain(alias);
                        // The key is unlocked with the same passphrase that loaded the store.
                        pk = (PrivateKey)ks.getKey(alias, pkPassphrase);
                    }
                }
            } catch (UnrecoverableEntryException | KeyStoreException | NoSuchAlgorithmException ex) {
                Logger.getLogger(X509CertificateGenerator.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Only the certificate is checked here; a null key is caught by the constructor.
        if(cert == null) {
            throw new IllegalArgumentException("Failed to find valid PrivateKey entry for use as a CA.");
        }

        return new X509CertificateGenerator(cert, pk, chain);
    }

    /**
     * The one char array both opens the JKS store and unlocks its key. The stream is closed even
     * when load throws.
     */
    public static X509CertificateGenerator fromJksUrl(URL keyStoreUrl, char[] passchars)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException,
            IllegalArgumentException {

        KeyStore ks = KeyStore.getInstance("jks");
        try(InputStream in = keyStoreUrl.openStream()) {
            ks.load(in, passchars);
        }

        return fromKeyStore(ks, passchars);
    }

    public static CertificateSpec createCertificateSpec(String subjectName, PublicKey publicKey) {
        return new CertificateSpec(subjectName, publicKey);
    }

    /**
     * Synchronized, so concurrent callers sign one at a time. The serial is one plus 64 random
     * bits from a SecureRandom, so it is positive. checkValidity throws when the current time
     * falls outside the CA's own window.
     */
    public synchronized X509Certificate generate(CertificateSpec spec) throws GeneralSecurityException, OperatorCreationException, CertIOException {

        // The issuer comes from the CA certificate, and the validity window is copied from it, so
        // the issued certificate expires together with the CA.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
            this.caCert,
            new BigInteger(64, new SecureRandom()).add(BigInteger.ONE),
            this.caCert.getNotBefore(), this.caCert.getNotAfter(),
            new X500Principal("CN=" + spec.subjectDn),
            spec.publicKey
        );

        addSANs(b, spec.dnsNames, spec.ipAddresses, spec.subjectDn);

        // Non-critical authority key identifier derived from the CA certificate, linking the new
        // certificate to the signing key.
        b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(this.caCert));

        // Signs with the CA's own signature algorithm name, for example SHA256withRSA, so pk must
        // fit that algorithm.
        X509CertificateHolder certHolder = b.build(new JcaContentSignerBuilder(caCert.getSigAlgName()).build(pk));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certHolder);
        cert.checkValidity();

        return cert;
    }

    /**
     * Collects names in a HashSet, so duplicates collapse and the DER sequence follows hash order,
     * not input order. The subject is always offered as well, as an IP name if it looks like an
     * address. Invalid names are logged and dropped.
     */
    private void addSANs(X509v3CertificateBuilder b, Collection<String> dnsNames, Collection<String> ipAddresses, String subject) throws CertIOException {
        Set<ASN1Encodable> names = new HashSet<>();

        addNames(names, GeneralName.dNSName, dnsNames);
        // Scope IDs are removed before parsing, so "fe80::1%eth0" becomes "fe80::1".
        addNames(names, GeneralName.iPAddress, ipAddresses.stream().map(X509CertificateGenerator::stripIPv6ScopeId).collect(Collectors.toSet()));
        try {
            if (isIPAddress(subject)) {
                names.add(new GeneralName(GeneralName.iPAddress, stripIPv6ScopeId(subject)));
            } else {
                names.add(new GeneralName(GeneralName.dNSName, subject));
            }
        } catch(IllegalArgumentException iae) {
            Logger.getLogger(X509CertificateGenerator.class.getName()).log(Level.WARNING, subject, iae);
        }

        // If every name was rejected, no SAN extension is added at all.
        if (!names.isEmpty()) {
            GeneralNames subjectAltNames = GeneralNames.getInstance(new DERSequence(names.toArray(new ASN1Encodable[names.size()])));
            b.addExtension(Extension.subjectAlternativeName, false, subjectAltNames);
        }
    }

    public X509Certificate generateForLocalHost(PublicKey publicKey) throws GeneralSecurityException, UnknownHostException, OperatorCreationException, CertIOException {
        String hostname = InetAddress.getLocalHost().getHostName();
        List<InetAddress> addresses = new ArrayList<>();
        addresses.addAll(Arrays.asList(InetAddress.getAllByName(hostname)));

        Set<String> dnsNames = new HashSet<>();
        Set<String> ipAddresses = new HashSet<>();
        for (InetAddress address : addresses) {
            dnsNames.add(address.getHostName());
            dnsNames.add(address.getCanonicalHostName());
            ipAddresses.add(stripIPv6ScopeId(address.getHostAddress()));
        }

        dnsNames.add("localhost");
        ipAddresses.add("::1");
        ipAddresses.add("127.0.0.1");

        dnsNames.removeAll(ipAddresses);

        CertificateSpec spec = new CertificateSpec(hostname, publicKey);
        spec.setDnsNames(dnsNames);
        spec.setIpAddresses(ipAddresses);

        return generate(spec);
    }

    /**
     * Returns the stored array itself, so callers share it.
     */
    protected Certificate[] getCaCertificateChain() {
        return this.caCertChain;
    }

    protected X509Certificate getCaCertificate() {
        return this.caCert;
    }

    protected PrivateKey getPrivakeKey() {
        return this.pk;
    }

    /**
     * A null iterable adds nothing. Each name is parsed on its own, so one bad entry is logged at
     * WARNING and does not stop the others.
     */
    private static void addNames(Collection<ASN1Encodable> names, int type, Iterable<String> strNames) {
        if(strNames == null) {
            return;
        }
        for(String name : strNames) {
            try {
                names.add(new GeneralName(type, name));
            } catch(IllegalArgumentException iae) {
                Logger.getLogger(X509CertificateGenerator.class.getName()).log(Level.WARNING, name, iae);
            }
        }
    }

    private static boolean isIPAddress(String subject) {
        if (subject == null) {
            return false;
        }
        if (subject.contains(":") && !subject.contains(".")) {
            return true;  // this looks like an IPv6
        }
        if (IPv4_MATCHER_PATTERN.matcher(subject).find()) {
            return true;
        }
        return false;
    }

    /**
     * Strips any IPv6 Scope ID from the given IP address.
     *
     * @param ipAddress the IP address
     * @return the stripped IP address
     */
    private static String stripIPv6ScopeId(String ipAddress) {
        // Drops everything from the first '%', e.g. "fe80::1%2" gives "fe80::1"; null and strings
        // without '%' pass through unchanged.
        if (ipAddress == null || !ipAddress.contains("%")) {
            return ipAddress;
        } else {
            return ipAddress.substring(0, ipAddress.indexOf("%"));
        }
    }

}
