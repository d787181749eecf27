/*
 * Tests IdentityResource persistence and CredentialsResolver. The first test checks three things:
 * a config without a type restores as a user identity; saving an unchanged password writes back
 * exactly the stored encrypted text; and a changed password is saved in encrypted form. The second
 * test registers a user identity and an SSH identity with the shared AuthenticationManager. It
 * checks literal lookups against identity-based lookups. The identities are removed in finally so
 * later tests see the manager unchanged.
 */
package com.talnoro.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnoro.config.Config;
import com.talnoro.config.SimpleXMLConfig;
import com.talnoro.utils.GeneralUtils;
import com.talnoro.wsSecurity.CryptUtils;

import org.junit.jupiter.api.Test;

class IdentityResourceTest {

    @Test
    void restoreWithoutTypeIsUserAndKeepsOrReplacesTheStoredPassword() {
        String stored = GeneralUtils.getEncryptedPassword("old");
        Config config = new SimpleXMLConfig();
        config.set("un", "bob");
        config.set("pw", stored);
        IdentityResource identity = new IdentityResource();
        // The config holds no type key, so restoreState must fall back to USER, and the stored
        // password must come back decrypted as old.
        identity.restoreState(config);
        assertEquals(IdentityType.USER, identity.getType());
        assertEquals("bob", identity.getUserSettings().getUsername());
        assertEquals("old", identity.getUserSettings().getPassword());

        Config unchanged = new SimpleXMLConfig();
        identity.saveState(unchanged);
        // The unchanged password must be saved as the very text that was restored.
        assertEquals(stored, unchanged.getString("pw"));

        identity.getUserSettings().setPassword("new");
        Config changed = new SimpleXMLConfig();
        identity.saveState(changed);
        // The new value must be saved with the encryption marker and must decrypt back to new.
        assertTrue(CryptUtils.isEncrypted(changed.getString("pw")));
        assertEquals("new", GeneralUtils.getPlainTextPassword(changed.getString("pw")));
    }

    @Test
    void credentialsAreLiteralOrAUserIdentitysWhenFlagged() {
        IdentityResource user = new IdentityResource();
        user.getUserSettings().setUsername("alice");
        user.getUserSettings().setPassword("secret");
        IdentityResource ssh = new IdentityResource();
        ssh.setType(IdentityType.SSH);
        AuthenticationManager.getInstance().addIdentity("id.user", user);
        AuthenticationManager.getInstance().addIdentity("id.ssh", ssh);
        try {
            Config config = new SimpleXMLConfig();
            config.set("user", "bob");
            config.set("pass", "pw");
            config.set("identity", "id.user");
            config.set("sshIdentity", "id.ssh");
            config.set("useIdentity", true);
            CredentialsResolver resolver = new CredentialsResolver(config);
            // The first argument names the flag key and the second names the value key. useLiteral
            // is not set, so the literal values under user and pass are returned.
            assertEquals("bob", resolver.getUsername("useLiteral", "user"));
            assertEquals("pw", resolver.getPassword("useLiteral", "pass"));
            // useIdentity is true, so the value under identity is taken as a registered identity
            // id, and that identity's username and password are returned.
            assertEquals("alice", resolver.getUsername("useIdentity", "identity"));
            assertEquals("secret", resolver.getPassword("useIdentity", "identity"));
            // The identity under sshIdentity is of SSH type, and this lookup is expected to give
            // it no password.
            assertNull(resolver.getPassword("useIdentity", "sshIdentity"));
        } finally {
            AuthenticationManager.getInstance().removeIdentity("id.user");
            AuthenticationManager.getInstance().removeIdentity("id.ssh");
        }
    }
}
