package com.talnoro.config;

import java.util.Collection;



/**
 * A tree of named string values and named children. A value is held as a child node of the same
 * name, so a value written with {@link #set(String, String)} is also found by {@link #getChild(String)}.
 */
public interface Config {

    void set(String key, String value);

    void set(String key, boolean value);

    void set(String key, int value);

    /**
     * Writes nothing when the value is null or blank.
     */
    void setOnlyNonBlank(String key, String value);

    /**
     * @return the value, or null when the key is absent
     */
    String getString(String key);

    String getString(String key, String def);

    boolean getBoolean(String key, boolean def);

    int getInt(String key, int def);

    /**
     * @return the first child with that name, or null
     */
    Config getChild(String name);

    Config getChild(String name, Config def);

    /**
     * @return the children with that name in the order they were added; never null
     */
    Collection<Config> getChildrenCalled(String name);

    void addChild(Config child);

    /**
     * @return a new, empty Config of the same kind
     */
    Config createNew();
}
