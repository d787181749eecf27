package com.talnoro.ssl;

import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.lang.Factory;

import javax.net.ssl.SSLContext;

/**
 * Provides certificate configuration support for an SSL {@link javax.net.ssl.SSLContext secure context}, based on
 * certificates.
 */
public class SSLClientCertificateSupport extends SSLCertificateSupport implements Factory<SSLContext> {
	/**
	 * Null until setHost is called.
	 */
	private String m_host;

	/**
	 * Get the host to which to connect via this secure context
	 */
	public String getHost() {
		return m_host;
	}

	/**
	 * Set the host to which to connect via this secure context.
	 *
	 * @param host	the host
	 */
	public void setHost(String host) {
		m_host = host;
	}

	/**
	 * Reads every setting at call time, so setter changes affect only contexts created afterwards.
	 */
	@Override
	public SSLContext newInstance() {
		String host = getHost();

		boolean useProvided =  isProvidedCertificatesEnabled();
		IdentityStoreResource providedStore = getProvidedIdentityStore();
		String providedKeyAlias = getProvidedKeyAlias();

		boolean useTrusted = isTrustedCertificatesEnabled();
		IdentityStoreResource trustedStore = getTrustedIdentityStore();
		boolean verifyTrusted = isVerifyCertificates();
		boolean authenticateTrusted = isPerformAuthentication();

		// The four booleans are positional; swapping two still compiles, so order must match
		// createSecureContext's parameters.
		return SSLUtils.createSecureContext(host, useProvided, providedStore, providedKeyAlias, useTrusted, trustedStore, verifyTrusted, authenticateTrusted);
	}
}
