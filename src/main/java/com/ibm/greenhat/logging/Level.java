/*
 * Four levels, each carrying the java.util.logging level that Logger hands to its delegate when it
 * logs.
 */
package com.ibm.greenhat.logging;

/**
 * Log levels, mapped onto java.util.logging.
 */
public enum Level {
    SEVERE(java.util.logging.Level.SEVERE),
    WARNING(java.util.logging.Level.WARNING),
    INFO(java.util.logging.Level.INFO),
    FINE(java.util.logging.Level.FINE);

    final java.util.logging.Level julLevel;

    Level(java.util.logging.Level julLevel) {
        this.julLevel = julLevel;
    }
}
