/*
 * Runs SSLUtils.carryOutDiagnostics and AnalyzeEndpoint against local servers and checks the text
 * they append against GHMessages entries formatted with the expected values. A @BeforeAll step
 * builds one server SSLContext from a freshly made CA and leaf, kept in static fields that every
 * TLS server and assertion shares. serve runs each server's accept loop on a daemon thread, and
 * the tests close the sockets with try-with-resources, which also ends those loops. Reports are
 * checked by containment or by suffix, so the tests rely on the presence and order of report parts
 * rather than on the full layout.
 */
package com.talnoro.ssl.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.SSLUtils;
import com.talnoro.ssl.SslSettings;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Probes servers started on 127.0.0.1: a JDK TLS server whose key store holds a leaf issued by a
 * test CA, the same asking for a client certificate, a plain TCP server, a closed port, and the
 * TLS server through an HTTP CONNECT proxy.
 */
class AnalyzeEndpointTest {

    /**
     * Unlike a plain functional interface from the library, its method may throw checked
     * exceptions; serve catches whatever it throws.
     */
    interface Handler {
        void handle(Socket s) throws Exception;
    }

    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private static SSLContext serverContext;
    /**
     * The certificate the server presents; assertions compare report lines with its subject,
     * issuer and validity dates.
     */
    private static X509Certificate leaf;

    @BeforeAll
    static void keyStore() throws Exception {
        // One 2048-bit RSA generator makes both the CA key pair and the server key pair.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair ca = kpg.generateKeyPair();
        KeyPair server = kpg.generateKeyPair();
        // The CA certificate is signed with its own key, and the leaf is signed with the CA's
        // private key.
        X509Certificate caCert = certificate("CN=Test CA", ca.getPublic(), ca.getPrivate());
        leaf = certificate("CN=Test Server", server.getPublic(), ca.getPrivate());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // The key entry carries the chain leaf first, then the CA, so the server sends both
        // certificates.
        ks.setKeyEntry("server", server.getPrivate(), "pw".toCharArray(), new X509Certificate[] {leaf, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "pw".toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        // Null trust managers make init fall back to the default ones; the server needs only its
        // key managers.
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    /**
     * The issuer is always CN=Test CA, the serial is the current time in milliseconds, and
     * validity runs from one day before now to one day after (86,400,000 ms is one day).
     */
    private static X509Certificate certificate(String subject, PublicKey key, PrivateKey caKey) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Test CA"), BigInteger.valueOf(now), new Date(now - 86_400_000L),
                new Date(now + 86_400_000L), new X500Name(subject), key)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    /** Handles one connection at a time until the server socket is closed. */
    private static ServerSocket serve(ServerSocket ss, Handler handler) {
        // The loop checks isClosed before each accept. Closing the socket makes a pending accept
        // throw, the catch absorbs that, and the loop then ends.
        Thread t = new Thread(() -> {
            while (!ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    handler.handle(s);
                } catch (Exception e) {
                    // the probe hung up, or the server socket was closed
                }
            }
        });
        // Daemon, so a loop still blocked in accept never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    private static ServerSocket tlsServer(boolean needClientAuth) throws IOException {
        SSLServerSocket ss = (SSLServerSocket) serverContext.getServerSocketFactory().createServerSocket(0, 50, LOCAL);
        ss.setNeedClientAuth(needClientAuth);
        // The handler only completes the handshake, which is all the probe needs to learn the
        // protocol and the certificate.
        return serve(ss, s -> ((SSLSocket) s).startHandshake());
    }

    private static String diagnose(int port, boolean useSsl) {
        SslSettings settings = new SslSettings();
        settings.setUseSsl(useSsl);
        StringBuilder out = new StringBuilder();
        // The port goes in as a string because carryOutDiagnostics takes it that way.
        SSLUtils.carryOutDiagnostics("127.0.0.1", String.valueOf(port), settings, out);
        return out.toString();
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void reportsProtocolsCertificateAndMutualAuth(boolean needClientAuth) throws Exception {
        String report;
        try (ServerSocket ss = tlsServer(needClientAuth)) {
            report = diagnose(ss.getLocalPort(), true);
        }
        // Formatting with an empty argument gives the message without its protocol list; the
        // report line starting there must list TLSv1.2.
        String protocols = MessageFormat.format(GHMessages.AnalyzeEndpoint_ServerProtocols, "");
        String protocolLine = report.substring(report.indexOf(protocols)).split("\n")[0];
        assertTrue(protocolLine.contains("TLSv1.2"), report);
        assertTrue(report.contains(MessageFormat.format(GHMessages.AnalyzeEndpoint_CommunicateUsing, "TLSv1.2")), report);
        assertTrue(report.contains(MessageFormat.format(GHMessages.AnalyzeEndpoint_ServerPresented, leaf.getSubjectDN())), report);
        assertTrue(report.contains(MessageFormat.format(GHMessages.AnalyzeEndpoint_IssuedBy, leaf.getIssuerDN())), report);
        assertTrue(report.contains(MessageFormat.format(GHMessages.AnalyzeEndpoint_DateRangeValid, leaf.getNotBefore(), leaf.getNotAfter())), report);
        // With only useSsl set, the report must state that trust-all is enabled.
        assertTrue(report.contains(GHMessages.AnalyzeEndpoint_trustAllEnabled), report);
        // The mutual-authentication line appears exactly when the server was started with
        // needClientAuth.
        assertEquals(needClientAuth, report.contains(GHMessages.AnalyzeEndpoint_MutualRequested), report);
    }

    @Test
    void clientContextNamedTls13StillExaminesTheCertificate() throws Exception {
        SslSettings settings = new SslSettings();
        settings.setUseSsl(true);
        // The client context is configured for TLSv1.3; the report must still name that protocol
        // and describe the server's certificate.
        settings.setSslProtocolOverride("TLSv1.3");
        StringBuilder out = new StringBuilder();
        try (ServerSocket ss = tlsServer(false)) {
            new AnalyzeEndpoint("127.0.0.1", ss.getLocalPort(), settings).report(out);
        }
        assertTrue(out.toString().contains(MessageFormat.format(GHMessages.AnalyzeEndpoint_ClientConfigured, "TLSv1.3")), out.toString());
        assertTrue(out.toString().contains(MessageFormat.format(GHMessages.AnalyzeEndpoint_ServerPresented, leaf.getSubjectDN())), out.toString());
    }

    @Test
    void peerWithoutTlsAndClosedPortGiveNoSslText() throws Exception {
        // A plain TCP server that answers with a short HTTP error instead of a TLS handshake.
        try (ServerSocket plain = serve(new ServerSocket(0, 50, LOCAL),
                s -> s.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII)))) {
            assertTrue(diagnose(plain.getLocalPort(), true).endsWith(GHMessages.AnalyzeEndpoint_NoSSL));
        }
        int closedPort;
        // Binding and closing at once yields a port that is very likely left without a listener.
        try (ServerSocket ss = new ServerSocket(0, 50, LOCAL)) {
            closedPort = ss.getLocalPort();
        }
        // A non-TLS peer and a refused connection both end the report with the same no-SSL text.
        assertTrue(diagnose(closedPort, true).endsWith(GHMessages.AnalyzeEndpoint_NoSSL));
    }

    @Test
    void proxiedProbeGivesSameServerDetails() throws Exception {
        try (ServerSocket tls = tlsServer(false); ServerSocket proxy = serve(new ServerSocket(0, 50, LOCAL), AnalyzeEndpointTest::tunnel)) {
            String direct = diagnose(tls.getLocalPort(), true);
            SslSettings settings = new SslSettings();
            settings.setUseSsl(true);
            StringBuilder proxied = new StringBuilder();
            new AnalyzeEndpoint("127.0.0.1", tls.getLocalPort(), new HTTPProxyDetails("127.0.0.1", proxy.getLocalPort()), settings).report(proxied);

            // Drops the heading that the diagnostics call puts first (two newlines, the title and
            // a newline); the rest must match the end of the proxied report.
            String body = direct.substring(("\n\n" + GHMessages.AnalyzeEndpoint_Diagnostics + "\n").length());
            assertTrue(body.contains(leaf.getSubjectDN().toString()), direct);
            // The port is turned into a string first, because MessageFormat would format a number
            // with grouping, for example 54321 as "54,321".
            assertTrue(proxied.toString().contains(MessageFormat.format(GHMessages.AnalyzeEndpoint_connectionTunnelled, "127.0.0.1", proxy.getLocalPort() + "")), proxied.toString());
            assertTrue(proxied.toString().endsWith(body), proxied.toString());
        }
    }

    /** A minimal HTTP CONNECT proxy: reads the head, answers 200 and relays both ways. */
    private static void tunnel(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time until the blank line that ends the head, or end of stream; each
        // byte is taken as one char, which is enough for an ASCII request.
        for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0;) {
            head.append((char) c);
        }
        String[] target = head.toString().split(" ")[1].split(":");
        try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Server-to-client copying runs on a daemon thread while this thread copies client to
            // server; leaving the try closes the server socket, which ends the other copy.
            Thread back = new Thread(() -> {
                try {
                    server.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException e) {
                    // either side closed
                }
            });
            back.setDaemon(true);
            back.start();
            in.transferTo(server.getOutputStream());
        }
    }
}
