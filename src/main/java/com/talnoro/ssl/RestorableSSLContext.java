/*
 * Swaps a given SSLContext in as the JVM default, together with the default HttpsURLConnection
 * socket factory and hostname verifier. It remembers the previous context and verifier so that
 * restore can put them back. The class acts as its own hostname verifier and accepts every host
 * name. install must run before restore: restore reinstates the context only when one was saved,
 * but always resets the verifier to the saved value.
 */
package com.talnoro.ssl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class RestorableSSLContext implements HostnameVerifier
{
    /**
     * Set by install and cleared if install fails, so that restore skips the context step in that
     * case.
     */
    private SSLContext originalSSLContext = null;

    private SSLContext newSSLContext = null;

    private HostnameVerifier originalHostnameVerifier = null;

    public RestorableSSLContext(SSLContext newCtx)
    {
        this.newSSLContext = newCtx;
    }

    // Install the new SSL context as the default
    public void install()
    {
        try
        {
            // Save original SSL context
            originalSSLContext = SSLContext.getDefault();

            // Install this SSL Context
            SSLContext.setDefault(this.newSSLContext);
            // HttpsURLConnection keeps its own default socket factory, which may already have been
            // taken from the earlier default context, so it is replaced explicitly.
            HttpsURLConnection.setDefaultSSLSocketFactory(newSSLContext.getSocketFactory());

            // Save original hostname verifier
            originalHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

            // Install all-trusting host name verifier
            HttpsURLConnection.setDefaultHostnameVerifier(this);
        }
        catch (Exception ex)
        {
            // Clearing the saved context stops restore from reinstating it after a failed install.
            // The failure is logged and rethrown unchecked.
            originalSSLContext = null;
            Logger.getLogger(RestorableSSLContext.class.getName()).log(Level.SEVERE, "Failed to install default SSLSocketFactory.", ex);
            throw new RuntimeException(ex);
        }
    }

    public void restore()
    {
        if (originalSSLContext != null)
        {
            try
            {
                SSLContext.setDefault(originalSSLContext);
                HttpsURLConnection.setDefaultSSLSocketFactory(originalSSLContext.getSocketFactory());
            }
            catch (Exception ex)
            {
                Logger.getLogger(RestorableSSLContext.class.getName()).log(Level.SEVERE, "Failed to install default SSLSocketFactory.", ex);
                throw new RuntimeException(ex);
            }
        }

        // Runs even when no context was saved.
        HttpsURLConnection.setDefaultHostnameVerifier(originalHostnameVerifier);
    }

    @Override
    // Override the host name verifier
    public boolean verify(String hostname, SSLSession session)
    {
        // Every host name is accepted, whatever the session holds.
        return true;
    }
}
