package com.talnoro.wsSecurity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of passwords kept in saved settings. An encrypted text starts with
 * {@link #MARKER}, so it can be told from a plain one.
 */
public final class CryptUtils {

    public static final String MARKER = "{enc}";

    private static final SecretKeySpec KEY = new SecretKeySpec(
            "talnoro-settings".getBytes(StandardCharsets.US_ASCII), "AES");

    private CryptUtils() {
    }

    public static String encrypt(String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY);
        byte[] bytes = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return MARKER + Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * @return the plain text; a text that is not encrypted is returned unchanged
     * @throws IllegalArgumentException when a marked text cannot be decrypted
     */
    public static String decrypt(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, KEY);
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(text.substring(MARKER.length())));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot decrypt the stored password", e);
        }
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARKER);
    }
}
