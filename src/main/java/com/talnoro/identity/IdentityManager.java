package com.talnoro.identity;

import java.util.Iterator;

/**
 * Identity-source manager specialised to IdentityStoreResource. In AbstractIdentityManager the
 * store methods delegate to the source methods. There, setIdentityStore keeps any existing store
 * under an id and updates only its rendering string, and getResourceIDForIdentityStore matches
 * stores with equals.
 */
public interface IdentityManager extends IdentitySourceManager<IdentityStoreResource> {

	/**
	 * Obtain all the identity stores contained by this identity manager
	 * instance.
	 *
	 * @return all the identity stores contained by this identity manager
	 *         instance
	 */
	public Iterator<IdentityStoreResource> getIdentityStores();

	/**
	 * Get a reference to the identity store held by this identity manager
	 * instance.
	 *
	 * @param id
	 *            the identifier of the identity store
	 * @return a reference to the identity store held by this identity manager
	 *         instance
	 */
	public IdentityStoreResource getIdentityStore( String id );

	/**
	 * Remove identity store identified by the given id.
	 *
	 * @param id
	 *            the id of the identity store resource to remove
	 */
	public void removeIdentityStore( String id );

	/**
	 * Add a {@link IdentityStoreResource} to the containing organiser resource
	 * with reference to resource identifier, rendering string and identity
	 * store as given.
	 *
	 * @param id
	 *            the identifier to be assigned for this identity store
	 * @param renderingString
	 *            the string to be associated with the identity store
	 * @param identityStore
	 *            the identity store to be contained in the entry
	 */
	public void setIdentityStore( String id, String renderingString, IdentityStoreResource identityStore );

	/**
	 * Obtain the id to reference the given identity store if present, otherwise
	 * return null.
	 *
	 * @param store
	 *            object to find the id for
	 * @return the id to reference the given identity store if present otherwise
	 *         null
	 */
	public String getResourceIDForIdentityStore( IdentityStoreResource store );

}
