package com.talnoro.ssl.gui;

import java.util.Objects;

/**
 * An identity store in a key store combo box, or one of the sentinels DEFAULT and NEW, which
 * callers compare with ==. Equality is on type and id only, so create(id, null) equals the
 * listed item with that id.
 */
public final class KeyStoreComboBoxItem {

    public enum Type { ID, DEFAULT, NEW }

    public static final KeyStoreComboBoxItem DEFAULT = new KeyStoreComboBoxItem(Type.DEFAULT, null, null);
    public static final KeyStoreComboBoxItem NEW = new KeyStoreComboBoxItem(Type.NEW, null, null);

    private final Type type;
    private final String id;
    private final String renderString;

    private KeyStoreComboBoxItem(Type type, String id, String renderString) {
        this.type = type;
        this.id = id;
        this.renderString = renderString;
    }

    public static KeyStoreComboBoxItem create(String id, String renderString) {
        return new KeyStoreComboBoxItem(Type.ID, id, renderString);
    }

    /**
     * @return the store id, null for the sentinels.
     */
    public String getId() {
        return id;
    }

    public String getRenderString() {
        return renderString;
    }

    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyStoreComboBoxItem)) {
            return false;
        }
        KeyStoreComboBoxItem other = (KeyStoreComboBoxItem) o;
        return type == other.type && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }
}
