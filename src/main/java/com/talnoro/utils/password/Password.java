package com.talnoro.utils.password;

import com.talnoro.utils.GeneralUtils;
import com.talnoro.wsSecurity.CryptUtils;

/**
 * A password held in plain text and saved in its encrypted form.
 */
public class Password {

    private String password;

    public Password() {
    }

    /**
     * @param stored the stored form, encrypted or plain; may be null
     */
    public Password(String stored) {
        this.password = GeneralUtils.getPlainTextPassword(stored);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEncryptedPassword() {
        return GeneralUtils.getEncryptedPassword(password);
    }

    public static boolean isEncrypted(String text) {
        return CryptUtils.isEncrypted(text);
    }
}
