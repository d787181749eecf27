package com.talnoro.utils;

import java.security.GeneralSecurityException;

import com.talnoro.wsSecurity.CryptUtils;

public final class GeneralUtils {

    private GeneralUtils() {
    }

    /**
     * @return the stored form of the password; null stays null
     */
    public static String getEncryptedPassword(String plain) {
        try {
            return plain == null ? null : CryptUtils.encrypt(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the plain password; plain or null input is returned unchanged
     */
    public static String getPlainTextPassword(String stored) {
        return CryptUtils.decrypt(stored);
    }

    public static byte[] convertHexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
