/*
 * Holds the SSL choices as plain fields: whether SSL is on, four flags for provided certificates,
 * trusted certificates, peer authentication and certificate verification, plus the provided
 * certificate settings and the trusted store id. restoreState reads every value from a Config and
 * only then replaces the current ones. saveState writes them back, passing the flags and provided
 * settings to SSLUtils and writing the trusted store id itself. SSLConfigPanel builds an instance
 * from its controls and loads one into them.
 */
package com.talnoro.ssl;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigSerializable;
import com.talnoro.identity.CertificateSettings;

public class SSLConfig implements ConfigSerializable {

    private boolean m_useSsl = false;
    private boolean m_trustedCertificate = false;
    private boolean m_providedCertificate = false;
    private boolean m_verifyCerts = false;
    private boolean m_performAuthentication = false;
    /**
     * Starts as a fresh object so getCertificateSettings returns non-null before any restore;
     * setCertificateSettings replaces it with whatever it is given.
     */
    private CertificateSettings m_certificateSettings = new CertificateSettings();
    private String m_trustedIdentityStore = "";

    public boolean isUseSsl() {
        return m_useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        m_useSsl = useSsl;
    }

    public void setTrustedCertificate(boolean trustedCertificate) {
        m_trustedCertificate = trustedCertificate;
    }

    public boolean isTrustedCertificate() {
        return m_trustedCertificate;
    }

    public void setProvidedCertificate(boolean providedCertificate) {
        m_providedCertificate = providedCertificate;
    }

    public boolean isProvidedCertificate() {
        return m_providedCertificate;
    }

    public void setVerifyCerts(boolean verifyCerts) {
        m_verifyCerts = verifyCerts;
    }

    public boolean isVerifyCerts() {
        return m_verifyCerts;
    }

    public void setPerformAuthentication(boolean performAuthentication) {
        m_performAuthentication = performAuthentication;
    }

    public boolean isPerformAuthentication() {
        return m_performAuthentication;
    }

    public void setCertificateSettings(CertificateSettings certificateSettings) {
        m_certificateSettings = certificateSettings;
    }

    public CertificateSettings getCertificateSettings() {
        return m_certificateSettings;
    }

    public void setTrustedIdentityStore(String trustedIdentityStore) {
        m_trustedIdentityStore = trustedIdentityStore;
    }

    public String getTrustedIdentityStore() {
        return m_trustedIdentityStore;
    }

    @Override
    public void restoreState(Config config) {
        boolean useSSL;
        // The flag is read from the USE_SSL key only when a child with that name exists; otherwise
        // the differently cased key "useSsl" is tried, with false as the default either way.
        if (config.getChild(SSLConstants.USE_SSL) == null) {
            useSSL = config.getBoolean("useSsl", false); //$NON-NLS-1$
        } else {
            useSSL = config.getBoolean(SSLConstants.USE_SSL, false);
        }

        // Each flag is read with false as its default.
        boolean providedCertificate = config.getBoolean(SSLConstants.SPECIFY_PROVIDED_CERTIFICATE, false);
        boolean trustedCertificate = config.getBoolean(SSLConstants.SPECIFY_TRUSTED_CERTIFICATE, false);
        boolean performAuthentication = config.getBoolean(SSLConstants.PERFORM_AUTHENTICATION, false);
        boolean verifyCerts = config.getBoolean(SSLConstants.VERIFY_CERTS, false);
        String providedIdentityStore = config.getString(SSLConstants.PROVIDED_IDENTITY_STORE);
        String selectedKey = config.getString(SSLConstants.PROVIDED_KEY_SELECTED);
        String trustedIdentityStore = config.getString(SSLConstants.TRUSTED_IDENTITY_STORE);

        // All values are read before any setter runs, so a read that throws leaves the object
        // unchanged.
        setUseSsl(useSSL);
        setTrustedCertificate(trustedCertificate);
        setProvidedCertificate(providedCertificate);
        setVerifyCerts(verifyCerts);
        setPerformAuthentication(performAuthentication);

        // A new CertificateSettings is built instead of updating the held one, so an object
        // returned earlier by getCertificateSettings is not altered by a restore.
        CertificateSettings certificateSettings = new CertificateSettings();
        certificateSettings.setStoreID(providedIdentityStore);
        certificateSettings.setKey(selectedKey);

        setCertificateSettings(certificateSettings);
        setTrustedIdentityStore(trustedIdentityStore);
    }

    @Override
    public void saveState(Config config) {
	    SSLUtils.addUsageConfiguration(config, isUseSsl(), isProvidedCertificate(), isTrustedCertificate(), isPerformAuthentication(), isVerifyCerts());
	    SSLUtils.addProvidedConfiguration(getCertificateSettings(), config);
        // The trusted store id is written directly under TRUSTED_IDENTITY_STORE, the same key
        // restoreState reads it from.
        config.set(SSLConstants.TRUSTED_IDENTITY_STORE, getTrustedIdentityStore());
    }

}
