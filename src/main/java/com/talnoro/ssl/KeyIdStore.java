/*
 * Wraps a JKS KeyStore as an identity store and loads it either from supplied bytes or from the
 * file named by the store's name. Constructors pass the name and password to the superclass, then
 * create an empty JKS instance and load it. The load is skipped entirely when the password is null
 * or empty, and a new store is loaded from a null stream so it starts empty.
 * initialiseIdentityObjects wraps each alias in a KeyIdObject, addIdentityObject and setData keep
 * KeyStore entries in step with the superclass's objects, and store writes the KeyStore to a path
 * using the store password.
 */
package com.talnoro.ssl;

import com.talnoro.identity.AbstractIdentityStore;
import com.talnoro.identity.IdentityObject;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.identity.IdentityStoreResourceException;
import com.talnoro.identity.PasswordException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manager for the keystore (jks format)
 *
 *
 */
public class KeyIdStore extends AbstractIdentityStore
{
    /**
     * Used both for KeyStore.getInstance and as the value returned by getType.
     */
    public static final String TYPE = "jks";

    /**
     * When true, X_load creates an empty KeyStore instead of reading data. The flag is cleared
     * after the first successful load.
     */
    private boolean m_isNew;
    private KeyStore m_keyStore;
    
    public KeyIdStore()
    {
    }
    
    /**
     * Loading with a null password skips the integrity check, so the file's password is not
     * needed. A GeneralSecurityException is logged and yields false, while any IOException
     * propagates to the caller.
     */
    public static boolean isKeyStore(File f) throws IOException {
        KeyStore keyStore = null;
        boolean ret = false;
        try (InputStream in = new FileInputStream(f)) {
            keyStore = KeyStore.getInstance("jks");
            keyStore.load(in, null);
            ret = true;
        } catch (GeneralSecurityException gse) {
            // this is *not* the error! Exception is expected if it's not a keystore!
            // There does not seem to be any other way to tell reliably rather than trying
            // to read stream.
            Logger.getLogger(KeyIdStore.class.getName()).log(Level.WARNING, "Failed to load key store", gse);
        }
        return ret;
    }
    
    // Constructor for individual pass per key. 
    // We pass the keyStorePath for name and tag. 
    public KeyIdStore(String name, String password, boolean isNew, byte[]keyStoreData) throws PasswordException
    {
        // The name doubles as the tag URL.
        this(name, name, password, isNew, keyStoreData);
    }
    
    
    public KeyIdStore(String taggedURL, String name, String password, boolean isNew, byte[]keyStoreData) throws PasswordException
    {
        // The superclass must hold the name and password first, because X_load reads them through
        // getName and getPassword.
        super(taggedURL, name, password);
        m_isNew = isNew;
        X_setUpKeyStore(keyStoreData);
    }

    private void X_load(byte[]keyStoreData) throws IdentityStoreResourceException, PasswordException
    {
        // With a null or empty password nothing is loaded, and KeyStore methods then throw
        // KeyStoreException because the KeyStore was never initialized.
        if(getPassword() != null && getPassword().length() != 0)
        {
            try
            {
                InputStream in = null;
                // For a new store, in stays null, and load(null, password) creates an empty
                // keystore.
                if(!m_isNew)
                {
                    if(keyStoreData != null)
                    {
                        in = new ByteArrayInputStream(keyStoreData);
                    }
                    else
                    {
                        File f = new File(getName());
                        in = new FileInputStream(f);
                    }
                    in = new BufferedInputStream(in);
                }
    
                // try-with-resources accepts a null resource and simply skips closing it.
                try(InputStream stream = in)
                {
                    getKeyStore().load(stream, getPassword().toCharArray());
                }
                m_isNew = false;
            }
            catch(FileNotFoundException e)
            {
                throw new IdentityStoreResourceException(e.getLocalizedMessage());            
            }
            catch(IOException e)
            {
                // A wrong password is recognized only by this exact message text. Every other
                // IOException becomes a resource error.
                if(e.getLocalizedMessage() != null && 
                        e.getMessage().equals("Keystore was tampered with, or password was incorrect"))
                {
                    throw new PasswordException(e.getLocalizedMessage());
                }
                throw new IdentityStoreResourceException(e.getLocalizedMessage());            
            }
            catch(CertificateException e)
            {
                throw new IdentityStoreResourceException(e.getLocalizedMessage());            
            }
            catch(NoSuchAlgorithmException e)
            {
                throw new IdentityStoreResourceException(e.getLocalizedMessage());            
            }
        }
    }

    @Override
    public void store(String location)
    {
        try
        {
            File f = X_createFile(location);
            try(OutputStream out = new FileOutputStream(f))
            {
                // The file at location is created or overwritten using the store's own password.
                // I/O errors and keystore errors are both rethrown unchecked.
                getKeyStore().store(out, getPassword().toCharArray());
            }
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
        catch(GeneralSecurityException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public void initialiseIdentityObjects()
    {
        try
        {
            // One KeyIdObject is created per alias, with no entry type given, so each object
            // resolves its own type.
            Enumeration<String> aliases = getKeyStore().aliases();
            while(aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();
                
                IdentityObject idObject = new KeyIdObject(alias, this);
                addIdentityObject(idObject);
            }
        }
        catch(KeyStoreException e)
        {
            //Cannot initialise the keystore for some reason
        }
        
    }

    /**
     * Builds the KeyStore only when none exists yet. If the JKS type is unavailable, the KeyStore
     * is left null. A resource error from X_load is converted to PasswordException, so a missing
     * file or unreadable data also reaches callers as a password failure.
     */
    private void X_setUpKeyStore(byte[]keyStoreData) throws PasswordException
    {
        if(m_keyStore == null)
        {
            try
            {
                KeyStore keyStore = KeyStore.getInstance(TYPE);
                setKeyStore(keyStore);
                X_load(keyStoreData);
            }
            catch(KeyStoreException e)
            {
                setKeyStore(null);
            }
            catch(IdentityStoreResourceException exception)
            {
                throw new PasswordException(exception.getLocalizedMessage());
            }
        }
    }

    @Override
    public KeyStore getKeyStore()
    {
        return m_keyStore;
    }

    /**
     * @param keyStore
     */
    public void setKeyStore(KeyStore keyStore)
    {
        m_keyStore = keyStore;
    }
    
    @Override
    public  String toString()
    {
        //The name is formatted C:\xyz.jks -> we only want xyz.jks
        int index = getName().lastIndexOf( '\\' );
        if(index != -1)
        {
            return getName().substring(index+1);
        }
        return getName();
    }

    @Override
    protected IdentityStoreResource createNew(String name, String password)
    {
        try
        {
            // Opens an existing store, since isNew is false, from the file named by name. A
            // password failure yields null instead of an exception.
            return new KeyIdStore(name, password, false, null);
        }
        catch(PasswordException e)
        {
            return null;
        }
    }

    /**
     * @param location The filepath to the KeyStore
     */
    private File X_createFile(String location)
    {
        File f = new File(location);
        return f;
    }

    @Override
    public void addIdentityObject(IdentityObject obj)
    {
        super.addIdentityObject(obj);
        
        try
        {
            // After the superclass records the object, the entry is written into the KeyStore. Key
            // entries are written only when their password was accepted, since the key and its
            // password are needed, and setKeyEntry replaces any entry with the same alias.
            // KeyStore failures are ignored, which leaves the object registered but the KeyStore
            // unchanged.
            if(obj.entryType().equals(KeyIdObject.KEY_ENTRY))
            {
                if(obj.isPasswordCorrect())
                {
                    getKeyStore().setKeyEntry(obj.getAlias(), obj.getKey(), obj.getPassword().toCharArray(), obj.getCertificateChain());
                }
            }
            else if(obj.entryType().equals(KeyIdObject.TRUSTED_CERTIFICATE_ENTRY))
            {
                getKeyStore().setCertificateEntry(obj.getAlias(), obj.getCertificate());
            }
        }
        catch (KeyStoreException e)
        {
            
        }
    }

    @Override
    public void setData(IdentityObject[] objects)
    {
        // Clears the superclass map, then deletes every KeyStore alias that has no
        // case-insensitive match among the objects. For example, store aliases {"a","b"} with
        // objects ["A"] delete only "b", and a null array deletes every alias. The objects
        // themselves are then handed to super.setData.
        getAliasToIdObject().clear();
        
        List<String> aliases = X_getKeyStoreAliases();
        
        for(int i = 0; i < aliases.size(); i++)
        {
            String storeAlias = aliases.get(i);
            boolean aliasExists = false;
            if(objects != null)
            {
                for(int j = 0; j < objects.length; j++)
                {
                    String objectAlias = objects[j].getAlias();
                    if(storeAlias.equalsIgnoreCase(objectAlias))
                    {
                        aliasExists = true;
                        break;
                    }
                }
            }
            if(!aliasExists)
            {
                try
                {
                    getKeyStore().deleteEntry(storeAlias);
                }
                catch (KeyStoreException e)
                {
                    
                }
            }
        }
        super.setData(objects);
    }

    /**
     * Returns an empty list when the aliases cannot be read, so setData then deletes nothing.
     */
    private List<String> X_getKeyStoreAliases()
    {
        List<String> arrAliases = new ArrayList<String>();

        Enumeration<String> aliases = null;
        try
        {
            aliases = getKeyStore().aliases();
        }
        catch (KeyStoreException e)
        {
            
        }
        if (aliases != null)
        {
            while (aliases.hasMoreElements())
            {
                arrAliases.add(aliases.nextElement());
            }
        }
        else
        {
            return arrAliases;
        }
        return arrAliases;
    }


    @Override
    public void setCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        // Writes straight to the KeyStore without registering an identity object.
        getKeyStore().setCertificateEntry(alias, cert);
    }

    @Override
    public String getType()
    {
        return TYPE;
    }
}
