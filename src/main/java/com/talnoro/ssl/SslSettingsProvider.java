/*
 * Exposes a single accessor for obtaining an SslSettings instance.
 */
package com.talnoro.ssl;

public interface SslSettingsProvider {

    SslSettings getSslSettings();

}
