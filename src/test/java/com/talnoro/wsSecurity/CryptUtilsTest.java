/*
 * Checks that CryptUtils round-trips a password containing a non-ASCII character, that isEncrypted
 * tells a stored value from plain text and null, and that decrypt returns plain text unchanged. It
 * also checks that GeneralUtils and Password read and write the same stored form.
 */
package com.talnoro.wsSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.talnoro.utils.GeneralUtils;
import com.talnoro.utils.password.Password;

class CryptUtilsTest {

    @Test
    void roundTripAndRecognition() throws Exception {
        String stored = CryptUtils.encrypt("s3cr\u00e9t");
        assertNotEquals("s3cr\u00e9t", stored);
        assertTrue(CryptUtils.isEncrypted(stored));
        assertFalse(CryptUtils.isEncrypted("s3cret"));
        assertFalse(CryptUtils.isEncrypted(null));
        assertEquals("s3cr\u00e9t", CryptUtils.decrypt(stored));
        assertEquals("plain", CryptUtils.decrypt("plain"), "plain text is returned unchanged");

        // The settings classes share the scheme.
        assertEquals("s3cr\u00e9t", GeneralUtils.getPlainTextPassword(stored));
        assertNull(GeneralUtils.getPlainTextPassword(null));
        Password password = new Password(GeneralUtils.getEncryptedPassword("pw"));
        assertEquals("pw", password.getPassword());
        // Password.isEncrypted accepts what Password stores, and a new Password built from that
        // form decrypts back to the same text.
        assertTrue(Password.isEncrypted(password.getEncryptedPassword()));
        assertEquals("pw", new Password(password.getEncryptedPassword()).getPassword());
    }
}
