package com.talnoro.identity;

import java.util.Iterator;

/**
 * Holds a list of identity objects managed by this identity manager.
 *
 */
public interface IdentityObjectManager {

	/**
	 * Obtain the identity object with given name if present, otherwise return
	 * null.
	 *
	 * @param name
	 *            the name of the identity object to obtain
	 * @return identity object with given name if present, otherwise return null
	 */
	IdentityObject getIdentityObject( String name );

	/**
	 * Obtain all identity objects contained in this identity object manager.
	 *
	 * @return a collection of all the identity objects contained in this
	 *         identity manager
	 */
	Iterator<IdentityObject> getIdentityObjects();

	/**
	 * Obtain a collection of all the identity objects names contained within
	 * this identity manager.
	 *
	 * @return a collection of all the identity objects names contained within
	 *         this identity manager
	 */
	Iterator<String> getIdentityObjectNames();

	/**
	 * Obtain the identity resource held under the given id.
	 *
	 * @param identityResourceId
	 *            the identity to obtain the resource for
	 * @return resource object with given id.
	 */
	IdentityResource getIdentityResource( String identityResourceId );

	/**
	 * Ids of all held identity resources. In AbstractIdentityObjectManager this iterator is a live
	 * view of the map.
	 */
	Iterator<String> getIdentityResourceIds();

	/**
	 * Stores the resource under the id, replacing any resource already held there.
	 */
	void putIdentityResource( String id, IdentityResource targetResource );

	/**
	 * Removing an id that is not present leaves the manager unchanged.
	 */
	void removeIdentityResource( String id );
}
