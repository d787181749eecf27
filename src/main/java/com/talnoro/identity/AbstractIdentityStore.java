/*
 * Gives store implementations a shared in-memory model: a lazily created HashMap from alias to
 * identity object, plus a name, tagged URL, password and a held Config. Subclasses supply getType,
 * createNew and remaining interface methods such as getKeyStore. They may also override store and
 * initialiseIdentityObjects, which do nothing here. setData and cloneIdentityStore route through
 * these hooks. The map has no locking.
 */
package com.talnoro.identity;

import com.talnoro.config.Config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractIdentityStore implements IdentityStoreResource {
    private String m_name;

    private String m_taggedURL;

    private Map<String, IdentityObject> m_aliasToIdObject;

    private Config m_config;

    private String m_password;

    public AbstractIdentityStore() {
    }

    public AbstractIdentityStore(String taggedURL, String name,String password) {
        setTaggedURL(taggedURL);
        setName(name);
        setPassword(password);
    }

    /**
     * Adds each object in array order, then calls store with the store name as the location. With
     * the default no-op store nothing is persisted. A null array skips the adding but still calls
     * store.
     */
    public void setData(IdentityObject[] objects) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++)
                addIdentityObject(objects[i]);
        }
        store(getName());
    }

    public boolean aliasExists(String alias) {
        if (getAliasToIdObject().containsKey(alias)) {
            return true;
        }
        return false;
    }

    public IdentityObject getIdentityObject(String name) {
        return getAliasToIdObject().get(name);
    }

    public boolean removeIdentityObject(String name) {
        if (getAliasToIdObject().containsKey(name)) {
            getAliasToIdObject().remove(name);
            return true;
        }
        return false;
    }

    public Iterator<String> getNames() {
        return getAliasToIdObject().keySet().iterator();
    }

    public Iterator<IdentityObject> getIdentityObjects() {
        return getAliasToIdObject().values().iterator();
    }

    /**
     * Keeps the first object added under an alias, so a later object with the same alias is
     * ignored rather than replacing it. A null obj throws NullPointerException from getAlias.
     */
    public void addIdentityObject(IdentityObject obj) {
        if (!getAliasToIdObject().containsKey(obj.getAlias())) {
            getAliasToIdObject().put(obj.getAlias(), obj);
        }
    }

    public void store(String location) {
        // Do nothing.
    }

    public void initialiseIdentityObjects() {
        // Do nothing.
    }

    public abstract String getType();

    public void setName(String name) {
        m_name = name;
    }

    public void setTaggedURL(String url) {
        m_taggedURL = url;
    }

    public String getName() {
        return m_name;
    }

    public String getTaggedURL() {
        return m_taggedURL;
    }

    public Map<String, IdentityObject> getAliasToIdObject() {
        // Created on first access, so callers never see null, even after setAliasToIdObject(null).
        if (m_aliasToIdObject == null) {
            m_aliasToIdObject = new HashMap<String, IdentityObject>();
        }
        return m_aliasToIdObject;
    }

    public void setAliasToIdObject(Map<String, IdentityObject> aliasToIdObject) {
        this.m_aliasToIdObject = aliasToIdObject;
    }

    @Override
    public void restoreState(Config config) {
        // Only keeps the reference: saveState returns this same Config, or null if restoreState
        // was never called.
        this.m_config = config;
    }

    @Override
    public Config saveState() {
        return m_config;
    }

    @Override
    public IdentityStoreResource cloneIdentityStore() { 
        // Builds an empty store through the subclass's createNew with this name and password, then
        // passes it the same object instances. The new store's addIdentityObject decides how
        // duplicate aliases are treated.
        IdentityStoreResource newStore = createNew(getName(), getPassword());
        for (Iterator<IdentityObject> iter = getAliasToIdObject().values().iterator(); iter.hasNext();) {
            newStore.addIdentityObject(iter.next());
        }
        return newStore;
    }

    protected abstract IdentityStoreResource createNew(String name, String password);

    @Override
    public String getPassword() {
        return m_password;
    }

    @Override
    public void setPassword(String password) {
        m_password = password;
    }

    @Override
    public void clear() {
        getAliasToIdObject().clear();
    }
}
