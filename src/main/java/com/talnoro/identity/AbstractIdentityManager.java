/*
 * Binds the generic identity-source storage to IdentityStoreResource, so each store method of
 * IdentityManager forwards to the matching identity-source method of the superclass.
 */
package com.talnoro.identity;

import java.util.Iterator;

public abstract class AbstractIdentityManager extends AbstractIdentityObjectManager<IdentityStoreResource> implements IdentityManager {

	@Override
	public IdentityStoreResource getIdentityStore( String id ) {
		return getIdentitySource(id);
	}

	@Override
	public String getResourceIDForIdentityStore( IdentityStoreResource store ) {
		// Linear search over a snapshot of ids that returns the first id whose store equals the
		// argument. A null argument, or a store removed after the snapshot was taken, yields no
		// match, and the method returns null.
		for (Iterator<String> it = getResourceIDs(); it.hasNext();) {
			String id = it.next();
			IdentityStoreResource idStore = getIdentityStore(id);
			if (idStore != null && idStore.equals(store)) {
				return id;
			}
		}
		return null;
	}

	@Override
	public Iterator<IdentityStoreResource> getIdentityStores() {
		return getIdentitySources();
	}

	@Override
	public void removeIdentityStore( String id ) {
		removeIdentitySource(id);
	}

	@Override
	public void setIdentityStore( String id, String renderingString, IdentityStoreResource identityStore ) {
		setIdentitySource(id, renderingString, identityStore);
	}
}
