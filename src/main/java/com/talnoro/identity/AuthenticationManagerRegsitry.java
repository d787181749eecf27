package com.talnoro.identity;

import java.util.Iterator;

/**
 * Process-wide singleton holding one default AuthenticationManager, which is null until register
 * is called.
 */
public class AuthenticationManagerRegsitry {

	private final static AuthenticationManagerRegsitry s_instance = new AuthenticationManagerRegsitry();

	private AuthenticationManager m_am;

	private AuthenticationManagerRegsitry() {
	}

	public static AuthenticationManagerRegsitry getInstance() {
		return s_instance;
	}

	public AuthenticationManager getDefaultManager() {
		return m_am;
	}

	public void register( AuthenticationManager am ) {
		// Replaces any manager registered earlier.
		m_am = am;
	}

	/**
	 * If we have an identitystore resource identified by a name, try to get the
	 * password used to access its keystore
	 *
	 * @param trustStore
	 *            the name of the identity store
	 * @return the identity store password, or null if no matching store is found
	 */
	public static String getIdentityStorePassword( String trustStore ) {
		// Returns null for a null name, when no manager is registered, or when no store matches.
		String password = null;

		if (trustStore != null) {
			AuthenticationManager manager = AuthenticationManagerRegsitry.getInstance().getDefaultManager();
			if (manager != null) {
				Iterator<String> keyTypesItr = manager.getTypes();
				// Searches every type in iteration order and returns the password of the first
				// store whose name equals trustStore.
				while (keyTypesItr.hasNext()) {
					String keyType = keyTypesItr.next();
					final IdentityManager idmgr = manager.getIdentityManager(keyType);
					Iterator<IdentityStoreResource> idStores = idmgr.getIdentityStores();
					while (idStores.hasNext()) {
						IdentityStoreResource idStore = idStores.next();
						if (trustStore.equals(idStore.getName())) {
							return idStore.getPassword();
						}
					}
				}
			}
		}
		return password;
	}

}
