/*
 * Stand-in for a Java EE LTPA form-login server, for trying the LTPA token fetch without one.
 *
 * It listens on the given host and port (HTTPS when a JKS key store is given, whose key password
 * is the store password) and answers POST /j_security_check with the form fields j_username and
 * j_password. A login of one of the users it was started with gets a 302 to "/" with the cookie
 * LtpaToken2=<base64 of "u:<user>%<expiry in epoch millis>">, valid for two hours; a failed login
 * gets a 302 to /login_error.html without any cookie. The token is not encrypted or signed: it only
 * looks like an LTPA token to the client.
 *
 * Usage: java stubs/ltpa/LtpaLoginServer.java HOST PORT USER=PASSWORD... [--keystore FILE PASSWORD]
 * e.g.   java stubs/ltpa/LtpaLoginServer.java 127.0.0.1 9080 alice=secret
 */
package ltpa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LtpaLoginServer {

    private static final long LIFETIME_MILLIS = 2 * 60 * 60 * 1000L;

    public static void main(String[] args) throws Exception {
        Map<String, String> users = new HashMap<>();
        String keyStore = null;
        String keyStorePassword = null;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--keystore")) {
                keyStore = args[++i];
                keyStorePassword = args[++i];
            } else {
                int eq = args[i].indexOf('=');
                users.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        HttpServer server = start(args[0], Integer.parseInt(args[1]), users, keyStore, keyStorePassword);
        System.out.println("LTPA login server listening on " + (keyStore == null ? "http" : "https") + "://"
                + args[0] + ":" + server.getAddress().getPort() + "/j_security_check");
    }

    /**
     * Starts the server; port 0 picks a free port (see getAddress()). Stop it with stop(0).
     */
    public static HttpServer start(String host, int port, Map<String, String> users, String keyStore,
            String keyStorePassword) throws Exception {
        InetSocketAddress address = new InetSocketAddress(host, port);
        HttpServer server;
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, keyStorePassword.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keyStorePassword.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        }
        server.createContext("/j_security_check", exchange -> login(exchange, users));
        server.start();
        return server;
    }

    private static void login(HttpExchange exchange, Map<String, String> users) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String user = form.get("j_username");
        String password = form.get("j_password");
        if (user != null && password != null && password.equals(users.get(user))) {
            String token = "u:" + user + "%" + (System.currentTimeMillis() + LIFETIME_MILLIS);
            String value = Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("Set-Cookie", "LtpaToken2=" + value + "; Path=/; HttpOnly");
            exchange.getResponseHeaders().add("Location", "/");
        } else {
            exchange.getResponseHeaders().add("Location", "/login_error.html");
        }
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
