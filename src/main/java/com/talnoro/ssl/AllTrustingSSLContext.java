/*
 * Builds one shared SSLContext whose trust manager accepts every certificate chain, and makes it
 * the process-wide default whenever an instance is created. A static initializer tries the
 * protocols "SSL_TLSv2", "TLS" and "SSL" in that order. It then initializes the context with no
 * explicit key managers, the accept-all trust managers and a fresh SecureRandom. The constructor
 * hands that context to RestorableSSLContext and calls install, so the default context, HTTPS
 * socket factory and hostname verifier change as a side effect of construction. Calling restore on
 * the same instance reinstates the saved values.
 */
package com.talnoro.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AllTrustingSSLContext extends RestorableSSLContext
{
    // Create a trust manager that does not validate certificate chains
    public static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
    {
        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType)
        {
        }
    } };

    /**
     * Shared by every instance. It stays null if all three getInstance attempts fail, and whatever
     * it holds is passed to the superclass.
     */
    private static SSLContext ctx;

    static
    {
        try
        {
            try
            {
                ctx = SSLContext.getInstance("SSL_TLSv2");
            } 
            catch (NoSuchAlgorithmException exception) 
            {
                Logger.getLogger(AllTrustingSSLContext.class.getName()).log(Level.INFO, "Failed to get SSL_TLSv2 context instance, trying TLS");
                
                try
                {
                    ctx = SSLContext.getInstance("TLS");
                }
                catch (NoSuchAlgorithmException nsae)
                {
                    Logger.getLogger(AllTrustingSSLContext.class.getName()).log(Level.INFO, "Failed to get TLS context instance.  Falling back to SSLv3");
                    
                    // This last attempt has no catch of its own, so a NoSuchAlgorithmException
                    // here reaches the outer catch, which only logs it.
                    ctx = SSLContext.getInstance("SSL");
                }
            }
            
            // With null key managers, the installed providers supply the default key manager
            // factory. A failure here is caught below and only logged, which leaves ctx assigned
            // but not initialized.
            ctx.init(null, trustAllCerts, new SecureRandom());
        }
        catch (Exception exception)
        {
            Logger.getLogger(AllTrustingSSLContext.class.getName()).log(Level.INFO, "Failed to create or install a suitable SSL Context");    
        }
    }

    public AllTrustingSSLContext()
    {
        // install runs inside the constructor, so creating an object replaces JVM-wide defaults at
        // once. Keep the instance if restore will be needed later.
        super(ctx);

        this.install();
    }
}
