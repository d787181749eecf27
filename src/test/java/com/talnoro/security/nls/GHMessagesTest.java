package com.talnoro.security.nls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;

import org.junit.jupiter.api.Test;

class GHMessagesTest {

    @Test
    void bundleFillsEveryFieldWithoutWarnings() throws Exception {
        PrintStream originalErr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            Class.forName(GHMessages.class.getName(), true, GHMessages.class.getClassLoader());
        } finally {
            System.setErr(originalErr);
        }
        String err = captured.toString("UTF-8");
        assertFalse(err.contains("NLS missing message") || err.contains("NLS unused message"), err);

        int count = 0;
        for (Field f : GHMessages.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                String value = (String) f.get(null);
                assertNotNull(value, f.getName());
                assertFalse(value.startsWith("NLS missing message"), f.getName());
                count++;
            }
        }
        assertTrue(count > 0);

        String text = MessageFormat.format(GHMessages.IdentityResource_toStringReturn1, "USER", "alice", "settings");
        assertTrue(text.contains("USER") && text.contains("alice") && text.contains("settings"), text);
    }
}
