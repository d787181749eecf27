package com.talnoro.jaas;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * The JAAS configuration that serves the single sign-on entry, under the name
 * {@link GHTesterSingleSignOn#GHTESTER_SSO}.
 */
public class JAASLogonModuleProvider extends Configuration {

    private static final JAASLogonModuleProvider INSTANCE = new JAASLogonModuleProvider();

    public static JAASLogonModuleProvider getInstance() {
        return INSTANCE;
    }

    private JAASLogonModuleProvider() {
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return GHTesterSingleSignOn.GHTESTER_SSO.equals(name) ? GHTesterSingleSignOn.s_configEntry.clone() : null;
    }
}
