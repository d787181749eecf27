/*
 * Holds an identity's LTPA user, password and endpoint id, and writes them to and reads them from
 * a Config under three fixed keys. The password goes through GeneralUtils on both sides: encrypted
 * on save, turned back into plain text on restore.
 */
package com.talnoro.ltpa;

import java.text.MessageFormat;

import com.talnoro.config.Config;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.utils.GeneralUtils;

/**
 * The LTPA settings of an identity: the user, the password and the id of the LTPA endpoint
 * registered in the AuthenticationManager.
 */
public class LTPASettings {

    private static final String CONFIG_USERNAME = "ltpaUsername";
    private static final String CONFIG_PASSWORD = "ltpaPassword";
    private static final String CONFIG_RESOURCE = "ltpaResourceId";

    private String username;
    private String password;
    private String resourceId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void saveState(Config config) {
        config.set(CONFIG_USERNAME, username);
        // Only the password is transformed; the user name and endpoint id are written as they are.
        config.set(CONFIG_PASSWORD, GeneralUtils.getEncryptedPassword(password));
        config.set(CONFIG_RESOURCE, resourceId);
    }

    public void restoreState(Config config) {
        // An absent key restores null for that field, because getString(key) has no default.
        username = config.getString(CONFIG_USERNAME);
        password = GeneralUtils.getPlainTextPassword(config.getString(CONFIG_PASSWORD));
        resourceId = config.getString(CONFIG_RESOURCE);
    }

    @Override
    public String toString() {
        // The password itself never appears: a set one shows as five asterisks, and each null
        // field shows as an empty string.
        return MessageFormat.format(GHMessages.LTPASettings_usernameAndPassword,
                username == null ? "" : username, password == null ? "" : "*****", resourceId == null ? "" : resourceId);
    }
}
