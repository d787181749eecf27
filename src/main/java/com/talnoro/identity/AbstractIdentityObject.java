/*
 * Redeclares the alias, password, entry type and key members of IdentityObject as abstract, and
 * adds toString, so each concrete entry must supply its own.
 */
package com.talnoro.identity;

import java.security.Key;

public abstract class AbstractIdentityObject implements IdentityObject {

    @Override
    public abstract String getAlias();

    @Override
    public abstract String toString();

    @Override
    public abstract String getPassword();

    @Override
    public abstract void setPassword(String password);

    @Override
    public abstract String entryType();

    @Override
    public abstract Key getKey();

}
