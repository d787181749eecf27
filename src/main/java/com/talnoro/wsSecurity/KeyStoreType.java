package com.talnoro.wsSecurity;

import java.util.Locale;

/**
 * The key-store formats; {@link #toString()} gives the JCA name.
 */
public enum KeyStoreType {
    JKS, PKCS12;

    /**
     * @throws IllegalArgumentException for an unknown name
     */
    public static KeyStoreType getInstance(String name) {
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }
}
