/*
 * Holds the user name, password, group and application name for a RACF identity, and copies them
 * to and from a Config under fixed keys. The password is kept in a Password object, so callers
 * pass plain strings while saveState writes its encrypted form and restoreState builds a new
 * Password from that stored value.
 */
package com.talnoro.identity;

import com.talnoro.config.Config;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.utils.password.Password;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RACFSettings {

    private static final Logger log = Logger.getLogger(RACFSettings.class.getName());

    private static final String CONFIG_USERNAME = "username";
    private static final String CONFIG_PASSWORD = "password";
    private static final String CONFIG_GROUP = "groupName";
    private static final String CONFIG_APPL = "applName";

    private String username;
    /**
     * Starts as an empty Password, so getPassword and saveState work before any setter or restore
     * has run.
     */
    private Password password = new Password();
    private String groupName;
    private String applName;

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getPassword() {
        return password.getPassword();
    }

    public void setPassword(final String password) {
        this.password.setPassword(password);
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(final String name) {
        groupName = name;
    }

    public String getApplName() {
        return applName;

    }

    public void setApplName(final String name) {
        applName = name;
    }

    public void saveState(final Config config) {

        config.set(CONFIG_USERNAME, this.username);
        // Only the password is written in encrypted form; the other three values are written
        // exactly as they are held.
        config.set(CONFIG_PASSWORD, this.password.getEncryptedPassword());
        config.set(CONFIG_GROUP, this.groupName);
        config.set(CONFIG_APPL, this.applName);
    }

    public void restoreState(final Config config) {
        this.username = config.getString(CONFIG_USERNAME);
        this.groupName = config.getString(CONFIG_GROUP);
        this.applName = config.getString(CONFIG_APPL);

        // Any exception while rebuilding the password is logged and replaced by an empty Password,
        // so a bad stored value still leaves the other three fields restored.
        try{
            this.password = new Password(config.getString(CONFIG_PASSWORD));
        }catch(final Exception ex){
            log.log(Level.SEVERE, "Caught exception loading password", ex);
            this.password = new Password();
        }
    }

    @Override
    public String toString() {
        // The password is left out of the text, and null fields print as empty text.
        final String un = this.username == null ? "" :this.username;
        final String group = this.groupName == null ? "" :this.groupName;
        final String appl = this.applName == null ? "" :this.applName;

        return GHMessages.RACFPanel_username + "= "  + un + " " +
                GHMessages.RACFPanel_groupName + " = "  + group + " " +
                GHMessages.RACFPanel_applName + " = "  + appl ;
    }
}
