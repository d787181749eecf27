/*
 * Wraps another X509TrustManager and adds a date check: each client or server chain must first
 * pass the wrapped manager, then every certificate's validity period.
 */
package com.talnoro.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class PerformClientValidation implements X509TrustManager
{
    private X509TrustManager m_trustManager;

    public PerformClientValidation(X509TrustManager tm)
    {
        m_trustManager = tm;
    }

    public void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException
    {
        m_trustManager.checkClientTrusted(chain, authType);

        // Reached only if the wrapped manager accepted the chain; checkValidity throws
        // CertificateException on the first expired or not-yet-valid certificate, ending the loop.
        for (int k = 0; k < chain.length; k++)
            chain[k].checkValidity();
    }

    public void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException
    {
        m_trustManager.checkServerTrusted(chain, authType);

        for (int k = 0; k < chain.length; k++)
            chain[k].checkValidity();
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return m_trustManager.getAcceptedIssuers();
    }
}
