/*
 * Tests that SimpleXMLConfig keeps each value as a child named after its key. Values read back as
 * boolean, int or string, and missing names fall back to the given default. Setting a name again
 * replaces its value. setOnlyNonBlank skips whitespace-only text. Added children keep their
 * insertion order when read back by name.
 */
package com.talnoro.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleXMLConfigTest {

    @Test
    void valuesAreChildrenAndReadBackTyped() {
        Config config = new SimpleXMLConfig();
        config.set("useSSL", true);
        config.set("port", 8443);
        // Setting a null string must leave getString returning null.
        config.set("actor", (String) null);
        config.set("name", "first");
        config.set("name", "second");
        // Whitespace-only text counts as blank, so no child is created; the asserts below check
        // that no child exists and that the default is returned.
        config.setOnlyNonBlank("blank", "  ");

        assertNotNull(config.getChild("useSSL"), "a value is found as a child");
        assertTrue(config.getBoolean("useSSL", false));
        assertEquals(8443, config.getInt("port", 0));
        assertEquals(7, config.getInt("missing", 7));
        assertNull(config.getString("actor"));
        assertEquals("second", config.getString("name"), "set replaces the value");
        // The second set of name must replace the first child, not add another one.
        assertEquals(1, config.getChildrenCalled("name").size());
        assertNull(config.getChild("blank"));
        assertEquals("def", config.getString("blank", "def"));
        assertFalse(config.getBoolean("missing", false));
    }

    @Test
    void childrenKeepInsertionOrder() {
        Config config = new SimpleXMLConfig("Assertion");
        for (String id : new String[] { "b", "a", "c" }) {
            Config child = new SimpleXMLConfig("Statement");
            child.set("id", id);
            config.addChild(child);
        }
        // A child with a different name must not appear among the Statement children.
        config.addChild(new SimpleXMLConfig("Other"));

        List<String> ids = new ArrayList<String>();
        for (Config child : config.getChildrenCalled("Statement")) {
            ids.add(child.getString("id"));
        }
        assertEquals(List.of("b", "a", "c"), ids);
        // getChild returns the first matching child, which here is the one added first, with id b.
        assertEquals("b", config.getChild("Statement").getString("id"));
        assertTrue(config.getChildrenCalled("None").isEmpty());
        assertNull(config.getChild("None", null));
        // createNew must give an empty config, not a copy of this one's children.
        assertTrue(config.createNew().getChildrenCalled("Statement").isEmpty());
    }
}
