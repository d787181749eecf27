package com.talnoro.identity;

/**
 * Identity resource templates provide the data model
 * and the GUI factory for an identity store.
 */
public interface IdentityTemplate {
    /**
     * The interface class itself serves as the extension point identifier.
     */
    static final Class<?> EXTENSION_POINT_ID= IdentityTemplate.class;

    IdentityStoreResource createIdentityStore();

    IdentityGUIFactory createIdentityGUIFactory();

}
