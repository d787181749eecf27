/*
 * Holds SSL preferences read from a Config and resolves the configured provided and trusted
 * identity stores through an AuthenticationManager. restoreState fills every field from named
 * config keys, defaulting to false or an empty string, and the getters return those values
 * unchanged. The two store lookups use m_authManager directly, so setAuthenticationManager must be
 * called before either of them.
 */
package com.talnoro.ssl;

import com.talnoro.config.Config;
import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.IdentityStoreResource;

public class SSLCertificateSupport
{
    /**
     * The id that getProvidedIdentityStore passes to the authentication manager; it is empty when
     * the config has no value.
     */
    private String	m_providedStoreId;

    private String	m_providedKeyAlias;

    private String	m_trustedStoreId;

    private boolean	m_specifyProvided;

    private boolean	m_specifyTrusted;

    private boolean	m_performAuthentication;

    private boolean	m_verifyCertificates;

    private boolean	m_isEnabled;

    private AuthenticationManager m_authManager;

    /**
     * Any key missing from the config falls back to false or "".
     */
    public void restoreState(Config config)
    {
        /*
         * Allow either spelling of the preference.
         */
        if (config.getChild("useSSL") == null)
        {
            // "useSsl" is read only when no "useSSL" child exists, so when both are present,
            // "useSSL" wins.
            m_isEnabled = config.getBoolean("useSsl", false);
        }
        else
        {
            m_isEnabled = config.getBoolean("useSSL", false);
        }

        m_specifyProvided = config.getBoolean("specifyProvidedCertificate", false);
        m_specifyTrusted = config.getBoolean("specifyTrustedCertificate", false);
        // The config names differ from the getters: "verifyCerts" backs isVerifyCertificates and
        // "performValidation" backs isPerformAuthentication.
        m_verifyCertificates = config.getBoolean("verifyCerts", false);
        m_performAuthentication = config.getBoolean("performValidation", false);
        m_providedKeyAlias = config.getString("providedKeySelected", "");
        m_providedStoreId = config.getString("providedIdentityStore", "");
        m_trustedStoreId = config.getString("trustedIdentityStore", "");
    }

    public boolean isEnabled()
    {
        return m_isEnabled;
    }

    public String getProvidedKeyAlias()
    {
        return m_providedKeyAlias;
    }

    public boolean isVerifyCertificates()
    {
        return m_verifyCertificates;
    }

    public boolean isPerformAuthentication()
    {
        return m_performAuthentication;
    }

    public boolean isProvidedCertificatesEnabled()
    {
        return m_specifyProvided;
    }

    public boolean isTrustedCertificatesEnabled()
    {
        return m_specifyTrusted;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager)
    {
        m_authManager = authenticationManager;
    }

    public String getProvidedIdentityStoreId()
    {
        return m_providedStoreId;
    }

    public String getTrustedIdentityStoreId()
    {
        return m_trustedStoreId;
    }

    public IdentityStoreResource getProvidedIdentityStore()
    {
        // Throws NullPointerException if no authentication manager has been set.
        return m_authManager.getIdentityStore(m_providedStoreId);
    }

    public IdentityStoreResource getTrustedIdentityStore()
    {
        return m_authManager.getIdentityStore(m_trustedStoreId);
    }
}
