package com.talnoro.identity;

import com.talnoro.config.Config;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Iterator;

/**
 * Store of identity entries addressed by alias, with a name, a tagged URL and a password.
 */
public interface IdentityStoreResource {
	boolean removeIdentityObject(String name);

	boolean aliasExists(String alias);

	void setCertificateEntry(String alias, Certificate certificate) throws KeyStoreException;

	void clear();

	void addIdentityObject(IdentityObject object);

	void initialiseIdentityObjects();

	IdentityObject getIdentityObject(String name);

	String getType();

	Iterator<String> getNames();

	String getName();
	
	public String getTaggedURL();
	
	KeyStore getKeyStore();

	void setName(String name);

	void setTaggedURL(String url);

	Iterator<IdentityObject> getIdentityObjects();

	/**
	 * The base implementation does nothing. Implementations report failure with
	 * IdentityStoreResourceException.
	 */
	void store(String location) throws IdentityStoreResourceException;

	/**
	 * In the base implementation the copy shares entry objects with the original.
	 */
	public IdentityStoreResource cloneIdentityStore();
	
	public String getPassword();
	
	public void setPassword(String password);
	
	/**
	 * The base implementation adds entries without replacing existing aliases, then calls
	 * store(getName()).
	 */
	public void setData(IdentityObject[] identityObject);
	
	/**
	 * Restore the state of this {@link IdentityStoreResource} from a {@link Config} object.
	 * @param config - the config to read from
	 */
	void restoreState(Config config);
	
	/**
	 * Returns a {@link Config} object to persist this {@link IdentityStoreResource}.
	 * @return the config for persistence
	 */
	Config saveState();
}
