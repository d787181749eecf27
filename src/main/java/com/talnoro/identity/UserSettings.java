/*
 * Holds the user name and password of a user-and-password identity and saves or restores them in a
 * Config. Besides the plain password it keeps passwordConfig, the stored form read during restore,
 * so a password that has not changed is written back exactly as it was read instead of being
 * encrypted again.
 */
package com.talnoro.identity;

import com.talnoro.config.Config;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.utils.GeneralUtils;
import com.talnoro.utils.password.Password;

import java.util.Arrays;
import java.util.Objects;

public class UserSettings {
    private static final String CONFIG_UN = "un";
    private static final String CONFIG_PW = "pw";

    private String m_username;
    private String m_password;
    private String passwordConfig;

    public String getUsername() {
        return this.m_username;
    }

    public void setUsername(final String username) {
        this.m_username = username;
    }

    public String getPassword() {
        return this.m_password;
    }

    public void setPassword(final String password) {
        this.m_password = password;
    }

    public String getPasswordConfig() {
        return passwordConfig;
    }

    public void setPasswordConfig(String passwordConfig) {
        this.passwordConfig = passwordConfig;
    }

    /**
     * Writes passwordConfig while it is still the stored form of the current password, otherwise the
     * current password encrypted.
     */
    public void saveState(final Config config) {

        config.set(CONFIG_UN, this.m_username);
        // For example, if restore read a stored value E that decodes to the current password, E is
        // written unchanged. After setPassword gives a different password, the comparison fails
        // and a newly encrypted value is written instead.
        config.set(CONFIG_PW, Objects.equals(GeneralUtils.getPlainTextPassword(passwordConfig), m_password) ? passwordConfig
                : GeneralUtils.getEncryptedPassword(m_password));
    }

    public void restoreState(final Config config) {
        this.m_username = config.getString(CONFIG_UN);
        setPasswordConfig(config.getString(CONFIG_PW));

        // The stored value is decoded once here. If the result still looks encrypted, that result
        // is treated as the true stored form and decoded again below.
        m_password = GeneralUtils.getPlainTextPassword(config.getString(CONFIG_PW));

        if (m_password != null && Password.isEncrypted(m_password)){
            // it seems like the password was encrypted - need to set it as the
            // password config and then decrypt it and set the actual password
            setPasswordConfig(m_password);
            m_password = GeneralUtils.getPlainTextPassword(m_password);
        }
    }

    @Override
    public String toString() {
        final String un = this.m_username == null ? "" :this.m_username;
        // One asterisk is shown per character, so the password's length appears but its content
        // does not.
        final String pw = this.m_password == null ? "" :getEchoString(m_password);
        return GHMessages.UserPanel_username + "= "  + un + " " +
                GHMessages.UserPanel_password + "= "  + pw;
    }

    private String getEchoString(final String password) {
        if (password == null) {
            return null;
        }

        final char[] buffer = new char[password.length()];
        Arrays.fill(buffer, '*');
        return new String(buffer);
    }
}
