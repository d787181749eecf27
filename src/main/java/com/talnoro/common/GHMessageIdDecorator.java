package com.talnoro.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Prefixes the messages of an NLS class with their identifiers, taken from an identifiers bundle.
 * Without that bundle it leaves the messages as they are.
 */
public final class GHMessageIdDecorator {

    private GHMessageIdDecorator() {
    }

    public static void decorate(String bundleBaseName, Class<?> messagesClass) {
        ResourceBundle ids;
        try {
            ids = ResourceBundle.getBundle(bundleBaseName);
        } catch (MissingResourceException e) {
            return;
        }
        for (Field field : messagesClass.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class
                    && ids.containsKey(field.getName())) {
                try {
                    field.set(null, ids.getString(field.getName()) + " " + field.get(null));
                } catch (IllegalAccessException e) {
                    // a final field keeps its message
                }
            }
        }
    }
}
