package com.talnoro.identity;

import com.talnoro.config.Config;

public class CertificateSettings {

	private static final String CONFIG_STORE_ID = "store";
	private static final String CONFIG_KEY = "key";

	private String m_storeID;
	private String m_key;

	/**
	 * @return the store id this key is from
	 */
	public String getStoreID() {
		return m_storeID;
	}

	/**
	 * @param storeID the new store
	 */
	public void setStoreID(String storeID) {
		this.m_storeID = storeID;
	}

	/**
	 * @return the private key alias
	 */
	public String getKey() {
		return m_key;
	}

	/**
	 * @param key the new key alias
	 */
	public void setKey(String key) {
		this.m_key = key;
	}

	/**
	 * Null fields are skipped, so any value already in the config under that key is left in place.
	 */
	public void saveState(Config config) {
		if (m_storeID != null) {
			config.set(CONFIG_STORE_ID, m_storeID);
		}
		if (m_key != null) {
			config.set(CONFIG_KEY, m_key);
		}
	}

	/**
	 * Overwrites both fields, unlike saveState, which skips nulls.
	 */
	public void restoreState(Config config) {
		m_storeID = config.getString(CONFIG_STORE_ID);
		m_key = config.getString(CONFIG_KEY);
	}

	@Override
	public String toString() {
		// Shows a placeholder when no key alias is set.
		String key = m_key == null ? "No Valid Keys" : m_key;
		return "Key = " + key;
	}

}
