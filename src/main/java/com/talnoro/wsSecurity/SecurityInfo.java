package com.talnoro.wsSecurity;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.jdom2.Element;

/**
 * A class that associates a name with a KeyStore object.
 *
 */
public class SecurityInfo {
	/**
	 * The element name for this class
	 */
	public static final String XML_ELEMENT_NAME = "SecurityInfo";

    /**
     * Default keystore name.
     */
    public static final String DEFAULT_NAME = "Keystore";

	// The name of this keystore
	private String m_keyStoreName = DEFAULT_NAME;

	// The password used to load the keystore
	private String m_keyStorePassword = null;

	// The type of keystore
	private KeyStoreType m_keyStoreType = null;

	// The keystore file
	private File m_keyStoreFile = null;

	// The keystore itself
	private KeyStore m_keyStore = null;

	/**
	 * @param name
	 * @param keyStoreFileName
	 * @param type
	 * @param keyStorePassword
	 */
	public SecurityInfo(final String name, final File keyStoreFileName, final KeyStoreType type, final String keyStorePassword) {
		// Values are stored as given, so a null name replaces DEFAULT_NAME here.
		m_keyStoreName = name;
		m_keyStoreFile = keyStoreFileName;
		m_keyStoreType = type;
		m_keyStorePassword = keyStorePassword;
	}

	/**
	 * @return the keyStoreFile
	 */
	public File getKeyStoreFile() {
		return m_keyStoreFile;
	}

	/**
	 * Sets the keyStoreFile.
	 *
	 * @param keyStoreFile
	 *            the keyStoreFile to set
	 */
	public void setKeyStoreFile(final File keyStoreFile) {
		m_keyStoreFile = keyStoreFile;
		// Changing the file drops the cached keystore so the next getKeyStore call reloads it.
		m_keyStore = null;
	}

	/**
	 * @return the keyStorePassword
	 */
	public String getKeyStorePassword() {
		return m_keyStorePassword;
	}

	/**
	 * @param keyStorePassword
	 *            the keyStorePassword to set
	 */
	public void setKeyStorePassword(final String keyStorePassword) {
		m_keyStorePassword = keyStorePassword;
		// Changing the password also drops the cached keystore, forcing a reload with the new
		// password.
		m_keyStore = null;
	}

	/**
	 * @return the keyStoreName
	 */
	public String getKeyStoreName() {
		return m_keyStoreName;
	}

	/**
	 * @param keyStoreName
	 *            the keyStoreName to set
	 */
	public void setKeyStoreName(final String keyStoreName) {
		m_keyStoreName = keyStoreName;
	}

	/**
	 * @return Returns the keyStore.
	 */
	public KeyStore getKeyStore() throws FileNotFoundException, WSSecurityException {
		// The keystore is loaded on first use and cached until the file, password or type changes.
		if (m_keyStore == null) {
			m_keyStore = KeyStoreUtil.loadKeyStore(m_keyStoreFile, m_keyStorePassword.toCharArray(), m_keyStoreType);
		}
		return m_keyStore;
	}

	/**
	 * Gets the type of this key store
	 * @return	the type of this key store
	 */
	public KeyStoreType getKeyStoreType() {
		return m_keyStoreType;
	}

	/**
	 * Sets the type of this key store
	 * @param type	the type of this key store to use
	 */
	public void setKeyStoreType(final KeyStoreType type) {
		m_keyStoreType = type;
		// A keystore loaded with the old type is dropped as well.
		m_keyStore = null;
	}

	/**
	 * Serializes name, file path, type and an encrypted form of the password. Any encryption
	 * failure is rethrown as RuntimeException.
	 */
	public Element toElement() {
		Element e = new Element(XML_ELEMENT_NAME);

		e.setAttribute("name", m_keyStoreName);
		e.setAttribute("file", m_keyStoreFile.getPath());
		e.setAttribute("type", m_keyStoreType.toString());

		try {
			e.setAttribute("password", CryptUtils.encrypt(m_keyStorePassword));
		}
		catch (Exception ex) {
			throw new RuntimeException("Failed to encrypt password while persisting keystore information", ex);
		}

		return e;
	}

	public static SecurityInfo fromElement(final Element e) {
		if (!e.getName().equals(XML_ELEMENT_NAME)) {
			throw new IllegalArgumentException("Provided element has wrong name: " + e.getName());
		}

		// parse out the parameters
		File f = new File(e.getAttributeValue("file"));
		// A missing name defaults to DEFAULT_NAME and a missing type to JKS.
		String name = e.getAttributeValue("name");
		String type = e.getAttributeValue("type");

		if (name == null) {
			name = DEFAULT_NAME;
		}
		if (type == null) {
			type = KeyStoreType.JKS.toString();
		}

		try {
			// The stored password is expected in encrypted form. Failures from decryption or from
			// KeyStoreType.getInstance are rethrown as RuntimeException.
			String pass = CryptUtils.decrypt(e.getAttributeValue("password"));

			return new SecurityInfo(name, f, KeyStoreType.getInstance(type), pass);
		}
		catch (Exception ex) {
			throw new RuntimeException("Failed to decrypt password while parsing keystore information", ex);
		}
	}
}
