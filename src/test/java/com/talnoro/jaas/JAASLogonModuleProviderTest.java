/*
 * Tests the JAAS configuration sources. The manager's Kerberos identity manager must be the
 * JAASLogonModuleProvider singleton, serving one required entry for the single sign-on name.
 * StringConfig parses JAAS configuration text into entries by application name and rejects
 * malformed text with IOException.
 */
package com.talnoro.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import javax.security.auth.login.AppConfigurationEntry;

import org.junit.jupiter.api.Test;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.wsSecurity.jaas.JaasConstants;
import com.talnoro.wsSecurity.jaas.StringConfig;

class JAASLogonModuleProviderTest {

    @Test
    void singleSignOnEntryIsServedByName() {
        JAASLogonModuleProvider provider = AuthenticationManager.getInstance().getKerberosIdentityManager();
        assertSame(JAASLogonModuleProvider.getInstance(), provider);

        AppConfigurationEntry[] entries = provider.getAppConfigurationEntry(GHTesterSingleSignOn.GHTESTER_SSO);
        assertEquals(1, entries.length);
        assertEquals(AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, entries[0].getControlFlag());
        // Options are strings: the login uses the default credential cache and obtains credentials
        // as the initiator.
        assertEquals("true", entries[0].getOptions().get("useDefaultCcache"));
        assertEquals("initiator", entries[0].getOptions().get("credsType"));
        // A name other than the single sign-on one gives null, not an empty array.
        assertNull(provider.getAppConfigurationEntry("other"));
    }

    @Test
    void stringConfigGivesItsEntries() throws IOException {
        // The JBoss configuration is followed by a second application with two modules, the first
        // of which has a quoted option.
        StringConfig config = new StringConfig(JaasConstants.SimpleJBoss.getConfiguration()
                + " Other { a.B optional debug=\"true\"; c.D sufficient; };");
        AppConfigurationEntry[] jboss = config.getAppConfigurationEntry(JaasConstants.SimpleJBoss.getAppName());
        assertEquals("org.jboss.security.ClientLoginModule", jboss[0].getLoginModuleName());
        AppConfigurationEntry[] other = config.getAppConfigurationEntry("Other");
        assertEquals(2, other.length);
        // Quotes around an option value are removed, so debug reads as true.
        assertEquals("true", other[0].getOptions().get("debug"));
        assertEquals(AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, other[1].getControlFlag());
        assertNull(config.getAppConfigurationEntry("Missing"));

        // An unknown control flag is rejected.
        assertThrows(IOException.class, () -> new StringConfig("App { a.B sometimes; };"));
        // A missing semicolon after the closing brace is rejected too.
        assertThrows(IOException.class, () -> new StringConfig("App { a.B required; }"));
    }
}
