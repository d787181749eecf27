/*
 * Holds an LTPA server address, fixed at construction, together with the SSL settings used to
 * reach it, which it hands out as an SslSettingsProvider. Two endpoints are equal when name, host,
 * port and SSL settings all match; toString shows only host:port.
 */
package com.talnoro.ltpa;

import java.util.Objects;

import com.talnoro.ssl.SslSettings;
import com.talnoro.ssl.SslSettingsProvider;

/**
 * An LTPA login server: the host and port that hand out LTPA tokens, and the SSL settings used to
 * reach it.
 */
public class LTPAEndpointResource implements SslSettingsProvider {

    private final String name;
    private final String host;
    private final int port;
    private final SslSettings sslSettings;

    public LTPAEndpointResource(String name, String host, int port, SslSettings sslSettings) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.sslSettings = sslSettings;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public SslSettings getSslSettings() {
        return sslSettings;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LTPAEndpointResource)) {
            return false;
        }
        LTPAEndpointResource other = (LTPAEndpointResource) o;
        // Name, host and SSL settings may be null; Objects.equals treats two nulls as equal.
        return port == other.port && Objects.equals(name, other.name) && Objects.equals(host, other.host)
                && Objects.equals(sslSettings, other.sslSettings);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal endpoints get equal hash
        // codes.
        return Objects.hash(name, host, port, sslSettings);
    }
}
