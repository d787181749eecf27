/*
 * Holds the user name, private key path and passphrase for an SSH identity, and saves or restores
 * them in a Config under short keys. Only the passphrase goes through GeneralUtils: it is
 * encrypted on save and turned back into plain text on restore. saveState and restoreState must
 * therefore agree on how the pp key is handled.
 */
package com.talnoro.identity;

import com.talnoro.config.Config;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.utils.GeneralUtils;

public class SshSettings {

    private static final String CONFIG_UN = "un";
    private static final String CONFIG_PP = "pp";
    private static final String CONFIG_PATH = "path";

    private String m_username;
    /**
     * Kept as plain text in memory; only the form written to the Config is encrypted.
     */
    private String m_passphrase;
    private String m_privateKeyPath;

    public String getUsername() {
        return this.m_username;
    }

    public void setUsername(final String username) {
        this.m_username = username;
    }

    public String getPassphrase() {
        return this.m_passphrase;
    }

    public void setPassphrase(final String passphase) {
        this.m_passphrase = passphase;
    }

    public String getPrivateKeyPath() {
        return this.m_privateKeyPath;
    }

    public void setPrivateKeyPath(final String privateKeyPath) {
        this.m_privateKeyPath = privateKeyPath;
    }

    public void saveState(final Config config) {

        config.set(CONFIG_UN, this.m_username);
        config.set(CONFIG_PATH, this.m_privateKeyPath);
        config.set(CONFIG_PP, GeneralUtils.getEncryptedPassword(this.m_passphrase));
    }

    public void restoreState(final Config config) {
        this.m_username = config.getString(CONFIG_UN);
        this.m_privateKeyPath = config.getString(CONFIG_PATH);
        // Reads back the pp value that saveState wrote in encrypted form.
        this.m_passphrase = GeneralUtils.getPlainTextPassword(config.getString(CONFIG_PP));
    }

    @Override
    public String toString() {
        // The passphrase is left out of the text, and a null user name or path prints as empty.
        final String un = this.m_username == null ? "" :this.m_username;
        final String path = this.m_privateKeyPath == null ? "" :this.m_privateKeyPath;
        return GHMessages.SshPanel_username + "= "  + un + " " +
                GHMessages.SshPanel_privateKey + "= "  + path;
    }
}
