package com.talnoro.identity;

import java.util.Iterator;
import java.util.Map;

/**
 * A collection of IdentitySourceResources
 *
 * @param <T>
 *            The type of identity source being managed
 */
public interface IdentitySourceManager<T> extends IdentityObjectManager {

	/**
	 * Get the type of IdentitySource being managed.
	 *
	 * @return The {@link String} type of identity resource being managed.
	 */
	String getType();

	/**
	 * Obtain an iterator for the identity source objects Warning any changes on
	 * the iterator will not be reflected in the underlying collection
	 *
	 * @return an iterator for the identity source objects
	 */
	Iterator<T> getIdentitySources();

	/**
	 * Obtain the identity source of type T associated with the supplied id
	 *
	 * @param id
	 *            the id of the identity source to obtain
	 * @return the identity source type T associated with the supplied id
	 */
	T getIdentitySource( String id );

	/**
	 * Remove the identity source resource entry associated with the supplied id
	 *
	 * @param id
	 *            the id of the resource to remove
	 */
	void removeIdentitySource( String id );

	/**
	 * Associated an identity source of type T, rendering string and identity
	 * source id as given.
	 *
	 * @param id
	 *            the identifier of the identity source
	 * @param renderingString
	 *            the string to be associated with the identity store
	 * @param authenticationSource
	 *            the identity source to be associated with rendering text and
	 *            id
	 */
	void setIdentitySource( String id, String renderingString, T authenticationSource );

	/**
	 * Obtain the text to display when rendering the given id (identifying a
	 * resource)
	 *
	 * @param id
	 *            the resource id to obtain the rendering string for.
	 * @return the text to display when rendering the given id (identifying a
	 *         resource)
	 */
	String getRenderingString( String id );

	/**
	 * Obtain an iterator to the id's of the resources contained in this
	 * resource object Warning any changes on the iterator will not be
	 * reflected in the underlying collection
	 *
	 * @return an iterator to the id of the resources contained in this resource
	 *         object
	 */
	Iterator<String> getResourceIDs();

	/**
	 * Obtain a map of resource ids to their rendering string Warning any
	 * changes on the iterator will not be reflected in the underlying
	 * collection
	 *
	 * @return a map of resource ids to their rendering string
	 */
	Map<String, String> getIdsToRenderText();
}
