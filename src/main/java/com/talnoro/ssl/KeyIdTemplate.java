/*
 * Groups the key identity implementations: each call returns a new key-identity GUI factory,
 * manager or store, so callers get the matching set from one place.
 */
package com.talnoro.ssl;

import com.talnoro.identity.IdentityGUIFactory;
import com.talnoro.identity.IdentityManager;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.identity.IdentityTemplate;

public class KeyIdTemplate implements IdentityTemplate {

	@Override
	public IdentityGUIFactory createIdentityGUIFactory() {
		return new KeyIdGUIFactory();
	}

	@Override
	public IdentityManager createIdentityManager() {
		return new KeyIdManager();
	}

	@Override
	public IdentityStoreResource createIdentityStore() {
		return new KeyIdStore();
	}

}
