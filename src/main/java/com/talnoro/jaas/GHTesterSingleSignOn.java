/*
 * Builds, once at class load, a single JAAS configuration entry that requires the IBM Kerberos
 * login module to take initiator credentials from the default credential cache.
 */
package com.talnoro.jaas;

import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;

public  class GHTesterSingleSignOn {
	public static final String GHTESTER_SSO = "GHTesterSingleSignOn";
    static final AppConfigurationEntry[] s_configEntry;  
    static {
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("useDefaultCcache", "true");
        options.put("credsType", "initiator");
        // REQUIRED makes the whole login fail if this module fails, though any later modules still
        // run.
        s_configEntry = new AppConfigurationEntry[] {
        		new AppConfigurationEntry("com.ibm.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
    }

}
