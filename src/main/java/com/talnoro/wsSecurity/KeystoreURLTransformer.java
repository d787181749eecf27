package com.talnoro.wsSecurity;

/**
 * Maps the key-store name an action names to the name its {@link SecurityInfo} is registered under.
 */
@FunctionalInterface
public interface KeystoreURLTransformer {
    String transformURL(String url);
}
