/*
 * Checks that each of two message bundles, this package's GHMessages and
 * com.talnoro.ssl.nls.GHMessages, loads without NLS warnings and fills every public static String
 * field. Class initialisation is forced while System.err is captured, since the warnings the test
 * looks for are printed there, and the fields are then read by reflection. A final format call
 * checks that one message takes its three arguments.
 */
package com.talnoro.security.nls;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class GHMessagesTest {

    /** This package's bundle and that of com.talnoro.ssl.nls. */
    @ParameterizedTest
    @ValueSource(classes = {GHMessages.class, com.talnoro.ssl.nls.GHMessages.class})
    void bundleFillsEveryFieldWithoutWarnings(Class<?> messages) throws Exception {
        // The original stream is kept so the finally block restores it even if initialisation
        // throws; otherwise later tests would print into the capture.
        PrintStream originalErr = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            // Initialising the class runs its static initialiser, which fills the fields and
            // prints any warnings into the capture.
            Class.forName(messages.getName(), true, messages.getClassLoader());
        } finally {
            System.setErr(originalErr);
        }
        String err = captured.toString("UTF-8");
        assertFalse(err.contains("NLS missing message") || err.contains("NLS unused message"), err);

        int count = 0;
        for (Field f : messages.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                String value = (String) f.get(null);
                assertNotNull(value, f.getName());
                assertFalse(value.startsWith("NLS missing message"), f.getName());
                count++;
            }
        }
        // Guards against a class with no String fields passing the loop with nothing checked.
        assertTrue(count > 0);

        String text = MessageFormat.format(GHMessages.IdentityResource_toStringReturn1, "USER", "alice", "settings");
        assertTrue(text.contains("USER") && text.contains("alice") && text.contains("settings"), text);
    }
}
