/*
 * Checked exception carrying only a message; IdentityStoreResource.store declares it.
 */
package com.talnoro.identity;

public class IdentityStoreResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public IdentityStoreResourceException(String msg) {
        super(msg);
    }
}
