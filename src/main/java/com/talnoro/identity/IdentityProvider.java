package com.talnoro.identity;

/**
 * Interface for identity provider agents.
 */
public interface IdentityProvider extends IdentityUIComponentProvider {

    /**
     * Returns the currently selected identity.
     * @return The selected identity.
     */
    IdentityResource getSelectedIdentity();

    /**
     * Gets the keystore for the given name, or null
     * if none is found.
     */
    IdentityStoreResource getStore(String name);

}
