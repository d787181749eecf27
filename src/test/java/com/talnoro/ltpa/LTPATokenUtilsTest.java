package com.talnoro.ltpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.talnoro.identity.AuthenticationManager;
import com.talnoro.problems.Problem;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.KeyIdStore;
import com.talnoro.ssl.SslSettings;
import com.talnoro.utils.PairValue;
import com.talnoro.wsSecurity.TestKeys;

class LTPATokenUtilsTest {

    /**
     * JUnit gives each test a fresh temporary directory; the generated server key store and the
     * TestKeys output are written there.
     */
    @TempDir
    Path dir;

    @Test
    void goodLoginGivesTokenWrongPasswordGivesProblem() throws Exception {
        // A null key store and password make LtpaStub start a plain HTTP server.
        HttpServer server = LtpaStub.start(null, null);
        try {
            LTPAEndpointResource endpoint = LtpaStub.endpoint(server, new SslSettings());
            // getTokenAndProblem reports failure in the pair's second value instead of throwing,
            // so a good login has a token and no problem.
            PairValue<LTPATokenWrapper, Problem> good = LTPATokenUtils.getTokenAndProblem(endpoint, "alice", "secret");
            assertNull(good.getSecond());
            assertEquals("LTPAv2", good.getFirst().getVersion());
            // The token body, read as UTF-8, must name the logged-in user, so a token issued for
            // another user fails here.
            assertTrue(new String(good.getFirst().getBytes(), StandardCharsets.UTF_8).startsWith("u:alice%"));

            // A wrong password yields no token and a Problem whose report names the missing cookie
            // and the endpoint's port.
            PairValue<LTPATokenWrapper, Problem> bad = LTPATokenUtils.getTokenAndProblem(endpoint, "alice", "wrong");
            assertNull(bad.getFirst());
            String report = bad.getSecond().getReport();
            assertTrue(report.contains(GHMessages.LTPAAction_cookieNotFound), report);
            assertTrue(report.contains(String.valueOf(endpoint.getPort())), report);
            // getToken, which the LTPA action uses, throws with the same report
            assertEquals(report, assertThrows(IllegalStateException.class,
                    () -> LTPATokenUtils.getToken(endpoint, "alice", "wrong")).getMessage());
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges, so no listener
            // lingers into later tests.
            server.stop(0);
        }
    }

    @Test
    void httpsFetchTrustsOnlyTheClientTrustStore() throws Exception {
        File jks = dir.resolve("server.jks").toFile();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", jks.getPath(), "-storepass", "password", "-keypass", "password",
                "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1")
                .redirectErrorStream(true).start();
        // A non-zero exit means no key store was written, and the test stops here rather than
        // failing later inside the server start.
        assertEquals(0, keytool.waitFor());
        HttpServer server = LtpaStub.start(jks, "password");
        try {
            // With useSsl and a client trust store id, the fetch is meant to trust only
            // certificates in the store registered under that id.
            SslSettings settings = new SslSettings();
            settings.setUseSsl(true);
            settings.setClientTrustStoreId("ltpaTrust");
            LTPAEndpointResource endpoint = LtpaStub.endpoint(server, settings);

            // A trust store holding just the server's own certificate lets the handshake succeed.
            AuthenticationManager.getInstance().addIdentityStore("ltpaTrust", trustStore(certificate(jks, "server")), "trust");
            assertEquals("LTPAv2", LTPATokenUtils.getTokenAndProblem(endpoint, "alice", "secret").getFirst().getVersion());

            // The store under the same id is replaced by one holding an unrelated certificate, so
            // the only change between the two fetches is which certificate is trusted.
            File other = TestKeys.securityInfo(dir)[0].getKeyStoreFile();
            AuthenticationManager.getInstance().addIdentityStore("ltpaTrust", trustStore(certificate(other, TestKeys.ALIAS)), "trust");
            assertThrows(IOException.class, () -> LTPATokenUtils.getTokenAndProblem(endpoint, "alice", "secret"));
        } finally {
            // AuthenticationManager is a shared singleton, so the id is removed even when an
            // assertion fails, keeping it out of other tests.
            AuthenticationManager.getInstance().removeIdentityStore("ltpaTrust");
            server.stop(0);
        }
    }

    /**
     * Loads a JKS file with the fixed password "password" and returns the certificate under alias,
     * or null if the key store has no such alias.
     */
    private static Certificate certificate(File jks, String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(jks)) {
            ks.load(in, "password".toCharArray());
        }
        return ks.getCertificate(alias);
    }

    /**
     * load(null, null) initialises an empty in-memory key store, which setCertificateEntry needs;
     * the certificate becomes its one trusted entry.
     */
    private static KeyIdStore trustStore(Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("trusted", cert);
        KeyIdStore store = new KeyIdStore();
        store.setKeyStore(ks);
        return store;
    }
}
