package com.talnoro.ltpa;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;
import com.talnoro.ssl.SslSettings;

/**
 * Compiles the stand-in LTPA login server stubs/ltpa/LtpaLoginServer.java once and starts it on
 * 127.0.0.1, on a free port, with the one user alice/secret.
 */
public final class LtpaStub {

    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    private static Method start;

    private LtpaStub() {
    }

    /** HTTPS with the JKS key store when keyStore is not null. Stop the server with stop(0). */
    public static synchronized HttpServer start(File keyStore, String keyStorePassword) throws Exception {
        if (start == null) {
            File out = new File("target/stub-classes");
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(),
                    "stubs/ltpa/LtpaLoginServer.java") != 0) {
                throw new IllegalStateException("stubs/ltpa/LtpaLoginServer.java does not compile");
            }
            start = new URLClassLoader(new URL[] { out.toURI().toURL() }).loadClass("ltpa.LtpaLoginServer")
                    .getMethod("start", String.class, int.class, Map.class, String.class, String.class);
        }
        return (HttpServer) start.invoke(null, "127.0.0.1", 0, Map.of(USER, PASSWORD),
                keyStore == null ? null : keyStore.getPath(), keyStorePassword);
    }

    public static LTPAEndpointResource endpoint(HttpServer server, SslSettings settings) {
        return new LTPAEndpointResource("ltpa", "127.0.0.1", server.getAddress().getPort(), settings);
    }
}
