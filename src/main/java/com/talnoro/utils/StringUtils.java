/*
 * Null-safe blank check, where null, empty and whitespace-only strings all count.
 */
package com.talnoro.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlankOrNull(String s) {
        return s == null || s.trim().isEmpty();
    }
}
