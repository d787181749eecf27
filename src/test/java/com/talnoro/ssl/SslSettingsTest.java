package com.talnoro.ssl;

import static com.talnoro.ssl.SSLTrustManagerTest.generatedStore;
import static com.talnoro.ssl.SSLTrustManagerTest.inbuiltCa;
import static com.talnoro.ssl.SSLTrustManagerTest.trustStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.CertificateSettings;
import com.talnoro.security.nls.GHMessages;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SslSettingsTest {

    /**
     * The singleton is shared with other test classes, which is why the ids are fixed in IDS and
     * removed after all tests.
     */
    private static final AuthenticationManager AM = AuthenticationManager.getInstance();
    private static final List<String> IDS = List.of("ssl.ca", "ssl.other", "ssl.client", "ssl.keys");

    @BeforeAll
    static void registerStores() throws Exception {
        // ssl.ca trusts the inbuilt CA; ssl.other trusts only a certificate from a separately
        // generated store; ssl.client holds a generated key pair; ssl.keys keeps its key entry but
        // has its cert entry deleted, so it holds no trusted certificate.
        AM.addIdentityStore("ssl.ca", trustStore(inbuiltCa()), "CA");
        AM.addIdentityStore("ssl.other", trustStore(generatedStore().getIdentityObject("cert").getCertificate()), "other");
        AM.addIdentityStore("ssl.client", generatedStore(), "client");
        KeyStore keysOnly = CertificateKeyStoreGenerator.generate(AM.getCertificateGenerator(), SSLTrustManagerTest.PW.toCharArray());
        keysOnly.deleteEntry("cert");
        AM.addIdentityStore("ssl.keys", SSLTrustManagerTest.store(keysOnly), "keys");
    }

    @AfterAll
    static void removeStores() {
        IDS.forEach(AM::removeIdentityStore);
    }

    /**
     * Null ids pass through unchanged; in handshake, a non-null client identity id decides whether
     * the server demands a client certificate.
     */
    private static SslSettings settings(String clientTrust, String clientIdentity, String serverTrust) {
        SslSettings s = new SslSettings();
        s.setUseSsl(true);
        s.setClientTrustStoreId(clientTrust);
        s.setClientIdentityStoreId(clientIdentity);
        s.setServerTrustStoreId(serverTrust);
        return s;
    }

    /** Handshakes over 127.0.0.1; returns the client's and the server's sessions. */
    private static SSLSession[] handshake(SslSettings s, String host) throws Exception {
        SSLContext server = SslSettingsUtils.createServerContext(AM, s);
        SSLContext client = SslSettingsUtils.createClientContext(AM, s, host);
        // Port 0 picks a free port, and a backlog of 1 is enough for the one client.
        try (SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ss.setNeedClientAuth(s.getClientIdentityStoreId() != null);
            // The 10-second timeouts on both ends turn a stalled handshake into a failure instead
            // of a hang.
            ss.setSoTimeout(10000);
            CompletableFuture<SSLSession> serverSide = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket socket = (SSLSocket) ss.accept()) {
                    socket.startHandshake();
                    return socket.getSession();
                } catch (Exception e) {
                    return null;
                }
            });
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
                socket.setSoTimeout(10000);
                socket.startHandshake();
                // serverSide.get() waits for the server's handshake, so the pair is returned only
                // after both ends finish.
                return new SSLSession[] { socket.getSession(), serverSide.get() };
            }
        }
    }

    @Test
    void generatedServerIdentityHandshakesWithClientTrustingInbuiltCa() throws Exception {
        // Index 0 is the client's session, so these are the certificates the server sent.
        Certificate[] chain = handshake(settings("ssl.ca", null, null), "127.0.0.1")[0].getPeerCertificates();
        X509Certificate leaf = (X509Certificate) chain[0];
        // Type 2 marks a dNSName entry in the lists that getSubjectAlternativeNames returns.
        assertTrue(leaf.getSubjectAlternativeNames().contains(List.of(2, "localhost")));
        leaf.verify(inbuiltCa().getPublicKey());
        // The last certificate sent equals the inbuilt CA, so the server sends the whole chain.
        assertEquals(inbuiltCa(), chain[chain.length - 1]);

        assertThrows(SSLHandshakeException.class, () -> handshake(settings("ssl.other", null, null), "127.0.0.1"));
        // a trust store without trusted certificates trusts no server
        assertThrows(SSLHandshakeException.class, () -> handshake(settings("ssl.keys", null, null), "127.0.0.1"));

        // The handshake exception wraps the trust manager's failure, so the cause chain is walked
        // until a message equals the formatted host-match text.
        SSLHandshakeException e = assertThrows(SSLHandshakeException.class, () -> handshake(settings("ssl.ca", null, null), "wrong.example"));
        String expected = MessageFormat.format(GHMessages.SSLTrustManager_hostNameMatchFail, "wrong.example");
        Throwable t = e;
        while (t != null && !expected.equals(t.getMessage())) {
            t = t.getCause();
        }
        assertTrue(t != null, e.toString());
    }

    @Test
    void mutualAuthenticationPresentsClientIdentity() throws Exception {
        // The client identity id makes the server require a client certificate; sessions[1] is the
        // server's session, so its peer is the certificate the client presented.
        SSLSession[] sessions = handshake(settings("ssl.ca", "ssl.client", "ssl.ca"), "localhost");
        assertEquals(AM.getIdentityStore("ssl.client").getIdentityObject("pk").getCertificate(), sessions[1].getPeerCertificates()[0]);
    }

    @Test
    void validationReportsMissingAliasAndPassesCorrectSetup() {
        SslSettings s = settings("ssl.ca", "ssl.client", null);
        s.setServerIdentityStoreId("ssl.client");
        s.setServerKeyAlias("missing");
        SslSettingsValidation v = SslSettingsValidation.validate(AM, s);
        StringBuilder sb = new StringBuilder();
        v.reportServerAndClientMessages(sb);
        assertFalse(v.serverSettingsValid());
        assertEquals(GHMessages.SslSettingsValidation_stubIdentityDoesNotExists + "\n", sb.toString());

        s.setServerKeyAlias("pk");
        v = SslSettingsValidation.validate(AM, s);
        // The builder is emptied because reportServerAndClientMessages appends to whatever it
        // already holds.
        sb.setLength(0);
        v.reportServerAndClientMessages(sb);
        assertTrue(v.serverSettingsValid() && v.clientSettingsValid());
        assertEquals("", sb.toString());
    }

    @Test
    void oldFormatConfigMigrates() {
        // The old format has one provided store and one trusted store; migration maps the provided
        // store to both client and server identity and the trusted store to both client and server
        // trust.
        SSLConfig old = new SSLConfig();
        old.setUseSsl(true);
        old.setProvidedCertificate(true);
        old.setTrustedCertificate(true);
        old.setPerformAuthentication(true);
        CertificateSettings cs = new CertificateSettings();
        cs.setStoreID("ids");
        cs.setKey("pk");
        old.setCertificateSettings(cs);
        old.setTrustedIdentityStore("trust");
        Config config = new SimpleXMLConfig();
        old.saveState(config);

        SslSettings expected = settings("trust", "ids", "trust");
        expected.setServerIdentityStoreId("ids");
        expected.setServerKeyAlias("pk");
        // fromConfig and restoreState on a fresh instance must read the old format the same way.
        assertEquals(expected, SslSettings.fromConfig(config));
        SslSettings restored = new SslSettings();
        restored.restoreState(config);
        assertEquals(expected, restored);
    }

    @Test
    void restorePutsBackJvmDefaults() throws Exception {
        // The defaults are captured before the AllTrustingSSLContext constructor runs, because
        // constructing it replaces both.
        SSLContext context = SSLContext.getDefault();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        RestorableSSLContext trustAll = new AllTrustingSSLContext();
        try {
            assertNotSame(context, SSLContext.getDefault());
            assertSame(trustAll, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            // restore runs in finally, so a failed assertion cannot leave the replaced defaults in
            // place for later tests.
            trustAll.restore();
        }
        assertSame(context, SSLContext.getDefault());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }
}
