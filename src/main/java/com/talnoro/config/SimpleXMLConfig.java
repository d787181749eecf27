/*
 * Keeps a config tree in memory: each node has a name, an optional text value and an ordered child
 * list, and a key's value lives in the first child of that name. The setters create or overwrite
 * that child. The getters read it back and fall back to the default when the child is missing, has
 * no value or does not parse. toString walks the tree recursively and prints it as indented XML.
 */
package com.talnoro.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An in-memory {@link Config}: a named node with an optional text value and ordered children,
 * printed as XML by {@link #toString()}.
 */
public class SimpleXMLConfig implements Config {

    private final String name;
    private String value;
    private final List<SimpleXMLConfig> children = new ArrayList<SimpleXMLConfig>();

    public SimpleXMLConfig() {
        this("config");
    }

    public SimpleXMLConfig(String nodeName) {
        this.name = nodeName;
    }

    public String getName() {
        return name;
    }

    @Override
    public void set(String key, String value) {
        // Only the first child named key is updated; later children of the same name, added
        // through addChild, keep their values.
        SimpleXMLConfig child = (SimpleXMLConfig) getChild(key);
        if (child == null) {
            child = new SimpleXMLConfig(key);
            children.add(child);
        }
        // Setting null clears the value but keeps the child, so getString then returns its
        // default.
        child.value = value;
    }

    @Override
    public void set(String key, boolean value) {
        set(key, String.valueOf(value));
    }

    @Override
    public void set(String key, int value) {
        set(key, String.valueOf(value));
    }

    @Override
    public void setOnlyNonBlank(String key, String value) {
        // A value of only spaces, such as "  ", is skipped and leaves any earlier value in place.
        if (value != null && value.trim().length() > 0) {
            set(key, value);
        }
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    @Override
    public String getString(String key, String def) {
        SimpleXMLConfig child = (SimpleXMLConfig) getChild(key);
        return child == null || child.value == null ? def : child.value;
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        String s = getString(key);
        // Any text other than a case-insensitive "true", for example "yes", reads as false rather
        // than as def.
        return s == null ? def : Boolean.parseBoolean(s.trim());
    }

    @Override
    public int getInt(String key, int def) {
        String s = getString(key);
        try {
            // A value that does not parse, such as "12x" or one past the int range, yields def
            // instead of an exception.
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public Config getChild(String name) {
        return getChild(name, null);
    }

    @Override
    public Config getChild(String name, Config def) {
        for (SimpleXMLConfig child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return def;
    }

    @Override
    public Collection<Config> getChildrenCalled(String name) {
        List<Config> result = new ArrayList<Config>();
        for (SimpleXMLConfig child : children) {
            if (child.name.equals(name)) {
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public void addChild(Config child) {
        // The cast throws ClassCastException for a Config of another kind.
        children.add((SimpleXMLConfig) child);
    }

    @Override
    public Config createNew() {
        return new SimpleXMLConfig();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, "");
        return sb.toString();
    }

    private void write(StringBuilder sb, String indent) {
        sb.append(indent).append('<').append(name);
        // A node with neither a value nor children prints as a single <name/> line.
        if (value == null && children.isEmpty()) {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        if (value != null) {
            sb.append(escape(value));
        }
        if (!children.isEmpty()) {
            sb.append('\n');
            for (SimpleXMLConfig child : children) {
                child.write(sb, indent + "  ");
            }
            // After children, the closing tag goes on its own line at the node's indent; with only
            // a value it follows on the same line, as in <port>80</port>.
            sb.append(indent);
        }
        sb.append("</").append(name).append(">\n");
    }

    private static String escape(String s) {
        // & is replaced first, so the & in the &lt; and &gt; produced next is not escaped again;
        // quotes and node names are left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
