/*
 * Adds two HashMaps with no synchronisation: identity objects keyed by name and identity resources
 * keyed by id.
 */
package com.talnoro.identity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractIdentityObjectManager< T > extends AbstractIdentitySourceManager< T > {

	/**
	 * The iterators returned from these maps are live views. Changing a map while iterating throws
	 * ConcurrentModificationException, unlike the snapshot iterators of the superclass.
	 */
	private final Map<String, IdentityObject> m_aliasToIdObject = new HashMap<String, IdentityObject>();

	private final Map<String, IdentityResource> identityResourceMap = new HashMap<String, IdentityResource>();

	@Override
	public IdentityObject getIdentityObject( String name ) {
		return m_aliasToIdObject.get(name);
	}

	@Override
	public Iterator<String> getIdentityObjectNames() {
		return m_aliasToIdObject.keySet().iterator();
	}

	@Override
	public Iterator<IdentityObject> getIdentityObjects() {
		return m_aliasToIdObject.values().iterator();
	}

	@Override
	public IdentityResource getIdentityResource( String id ) {
		return identityResourceMap.get(id);
	}

	@Override
	public Iterator<String> getIdentityResourceIds() {
		return identityResourceMap.keySet().iterator();
	}

	/**
	 * Putting a resource under an existing id replaces the earlier resource.
	 */
	@Override
	public void putIdentityResource( String id, IdentityResource resource ) {
		identityResourceMap.put(id, resource);
	}

	@Override
	public void removeIdentityResource( String id ) {
		identityResourceMap.remove(id);
	}

}
