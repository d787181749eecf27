/*
 * Represents one alias in a KeyIdStore's KeyStore. It reads the alias's certificate chain,
 * certificate, entry type and, once a password is supplied, private key from that store lazily,
 * caching each result in a field. Construction tries to cache the certificate chain straight away
 * when the store and its KeyStore exist. setPassword triggers a key lookup with the new password:
 * success caches the key and marks the password correct, while failure leaves the flag false and
 * any earlier key in place. toString builds an attribute-style summary, for example type, version
 * and validity dates for a trusted certificate, choosing the fields by entry type and, for key
 * entries, by whether the password was accepted.
 */
package com.talnoro.ssl;

import com.talnoro.identity.AbstractIdentityObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

/**
 * A Key can be of two essential types. 1 - A true Key, which will have; 
 * a certificate chain, for use in signing etc and a password to decrypt.
 * 2 - A certificate, which will have no password.   
 *
 *
 */
public class KeyIdObject extends AbstractIdentityObject
{
    /**
     * These two constants are the only values entryType produces. They are compared with equals
     * here and in KeyIdStore.addIdentityObject.
     */
    public static final String TRUSTED_CERTIFICATE_ENTRY = "Trusted Certificate";
    public static final String KEY_ENTRY = "Key";
    
    /**
     * Starts empty. While m_passwordChanged is false, no key lookup is attempted.
     */
    private String m_password = "";
    private boolean m_passwordChanged = false;
    /**
     * Only consulted for key entries, because isPasswordCorrect answers true for trusted
     * certificates without looking at it.
     */
    private boolean m_isPasswordCorrect = false;
    private KeyIdStore m_keyIdStore;
    
    private Key m_key;
    private String m_alias;
    private X509Certificate m_certificate;
    private X509Certificate[] m_certificateChain;
    /**
     * Null until entryType resolves it, unless it was supplied to the three-argument constructor.
     */
    private String m_entryType;
    
    public KeyIdObject(String alias, KeyIdStore keyIdStore)
    {
        setAlias(alias);
        setKeyIdStore(keyIdStore);
        // Called for its side effect of caching the chain; the returned array is discarded.
        getCertificateChain();
    }
    
    public KeyIdObject(String alias, KeyIdStore keyIdStore, String entryType)
    {
        this(alias, keyIdStore);
        // Presetting the type means entryType never has to query the KeyStore for this object.
        m_entryType = entryType;
    }
    
    @Override
    public String toString()
    {
        return X_generateDetails();
    }
    
    /**
     * Queries the KeyStore only when a new password has been set since the last attempt, and
     * clears that flag first so each password is tried once. A null key or any of the three caught
     * exceptions leaves m_key and m_isPasswordCorrect as they were. The cached key is returned
     * either way.
     */
    private Key X_retrieveKey(String password)
    {
        if(m_passwordChanged)
        {
            m_passwordChanged = false;
            try
            {
                Key key = getKeyIdStore().getKeyStore().getKey(getAlias(), password.toCharArray());
                if(key != null)
                {
                    m_isPasswordCorrect = true;
                    m_key = key;
                }
            }
            catch(NoSuchAlgorithmException exception)
            {
                
            }
            catch(UnrecoverableKeyException exception)
            {
                
            }
            catch(KeyStoreException exception)
            {
                
            }
        }
        return m_key;
    }

    @Override
    public Key getKey()
    {
        // Returns only the cached key and never triggers a lookup, so it stays null until a
        // setPassword call has succeeded.
        return m_key;
    }

    @Override
    public X509Certificate getCertificate()
    {
        // The lookup is lazy and its result is cached. A KeyStoreException or an unknown alias
        // leaves the field null, so the next call looks the certificate up again.
        if(m_certificate == null)
        {
            try
            {
                 m_certificate = (X509Certificate)getKeyIdStore().getKeyStore().getCertificate(getAlias());
            }
            catch (KeyStoreException e)
            {
                
            }
        }
        return m_certificate;
    }

    public KeyIdStore getKeyIdStore()
    {
        return m_keyIdStore;
    }

    /**
     * @param keyIdStore
     */
    public void setKeyIdStore(KeyIdStore keyIdStore)
    {
        m_keyIdStore = keyIdStore;
    }

    @Override
    public String getAlias()
    {
        return m_alias;
    }

    /**
     * @param alias
     */
    public void setAlias(String alias)
    {
        m_alias = alias;
    }

    @Override
    public X509Certificate[] getCertificateChain()
    {
        // Only a non-null chain is cached. KeyStore.getCertificateChain returns null for aliases
        // that are not key entries, such as trusted certificates, so those are queried again on
        // every call.
        if (m_certificateChain == null)
        {
            try
            {
                if (getKeyIdStore() != null && getKeyIdStore().getKeyStore() != null)
                {
                    Certificate[] certificateChain = getKeyIdStore().getKeyStore().getCertificateChain(getAlias());
                    if(certificateChain != null)
                    {
                        X509Certificate[] x509CertificateChain = new X509Certificate[certificateChain.length];
                        for (int i = 0; i < certificateChain.length; i++)
                        {
                            // Elements are cast one by one into a new X509Certificate array, which
                            // is what the interface method returns.
                            X509Certificate x509Certificate = (X509Certificate)certificateChain[i];
                            x509CertificateChain[i] = x509Certificate;
                        }
                        m_certificateChain = x509CertificateChain;
                    }
                }
            }
            catch (KeyStoreException e)
            {
                
            }
        }

        return m_certificateChain;
    }

    @Override
    public String getPassword()
    {
        return m_password;
    }

    @Override
    public void setPassword(String password)
    {
        // The flags are set before X_retrieveKey so that it really queries the store and so that
        // the correctness flag reflects only this password.
        m_password = password;
        m_passwordChanged = true;
        m_isPasswordCorrect = false;
        X_retrieveKey(password);
    }

    @Override
    public String entryType()
    {
        // The type is resolved once and cached. A certificate entry becomes
        // TRUSTED_CERTIFICATE_ENTRY; key entries, unknown aliases and lookup failures all become
        // KEY_ENTRY.
        if(m_entryType == null)
        {
            try
            {
                if(getKeyIdStore().getKeyStore().isCertificateEntry(getAlias()))
                {
                    m_entryType = TRUSTED_CERTIFICATE_ENTRY;
                }
                else if(getKeyIdStore().getKeyStore().isKeyEntry(getAlias()))
                {
                    m_entryType = KEY_ENTRY;
                }
                else
                {
                    //Not part of external API, so we know the KeyIdStore has
                    //only two types.
                    m_entryType = KEY_ENTRY;
                }
            }
            catch(KeyStoreException exception)
            {
                //Fall back to treating the entry as a key
                m_entryType = KEY_ENTRY;
            }
        }
        return m_entryType;
    }
    
    @Override
    public boolean isPasswordCorrect()
    {
        // Trusted certificates need no password, so they always count as correct.
        if(entryType().equals(TRUSTED_CERTIFICATE_ENTRY))
        {
            return true;
        }
        else
        {
            return m_isPasswordCorrect;
        }
    }
    
    /**
     * Writes the primary encoding of the first chain element, replacing any existing file
     * contents. It returns false when no chain is available, which includes trusted certificate
     * entries, and also on an encoding or write failure.
     */
    public boolean exportCertificate(File f)
    {
        Certificate[] certChain = getCertificateChain();
        if(certChain != null && certChain.length > 0)
        {
            Certificate cert = certChain[0];
            try
            {
                byte[] buf = cert.getEncoded();
                try(FileOutputStream os = new FileOutputStream(f))
                {
                    os.write(buf);
                }
                return true;
            }
            catch (CertificateEncodingException e)
            {
                return false;
            }
            catch(IOException e)
            {
                return false;
            }
        }
        return false;
    }
    

    /**
     * Returns an empty string for an entry type that matches neither constant. Dates use the
     * default locale's medium date format.
     */
    private String X_generateDetails()
    {
        StringBuffer strBuf = new StringBuffer("");
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                
        if(entryType().equals(TRUSTED_CERTIFICATE_ENTRY))
        {
            if(getCertificate() != null)
            {
                strBuf.append("type=\"" + getCertificate().getType() + "\"");
            }
            
            if(getCertificate() != null && getCertificate().getType().equals("X.509"))
            {
                X509Certificate x509Cert = getCertificate();
                strBuf.append(" version=\"v." + x509Cert.getVersion() + "\"");
                if(x509Cert.getNotAfter() != null)
                {
                    strBuf.append(" valid_from=\"" + df.format(x509Cert.getNotBefore()) + "\"");
                }
                if(x509Cert.getNotAfter() != null)
                {
                    strBuf.append(" valid_to=\"" + df.format(x509Cert.getNotAfter()) + "\"");
                }
            }
        }
        else if(entryType().equals(KEY_ENTRY))
        {
            // For a key entry whose password has not been accepted, the whole summary is replaced
            // by a prompt.
            if(isPasswordCorrect())
            {
                if(getKey() != null)
                {
                    if(getKey().getFormat() != null)
                    {
                        strBuf.append("format=\"" + getKey().getFormat() + "\"");
                    }
                    else
                    {
                        strBuf.append("format=\"not supported\"");
                    }
                    
                    if(getKey().getAlgorithm() != null)
                    {
                        strBuf.append(" algorithm=\"" + getKey().getAlgorithm() + "\"");
                    }
                }
    
                // Index 0 is the certificate for the key itself, so its validity dates are the
                // ones shown.
                if(getCertificateChain() != null && getCertificateChain()[0] != null)
                {
                    X509Certificate x509Cert = getCertificateChain()[0];
                    if(x509Cert.getNotBefore() != null)
                    {
                        strBuf.append(" valid_from=\"" + df.format(x509Cert.getNotBefore()) + "\"");
                    }
    
                    if(x509Cert.getNotAfter() != null)
                    {
                        strBuf.append(" valid_to=\"" + df.format(x509Cert.getNotAfter()) + "\"");
                    }
                }
            }
            else
            {
                strBuf.append("Invalid password, click password cell to enter.");
            }
        }
        
        return strBuf.toString();
    }
}
