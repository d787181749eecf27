/*
 * Wraps a java.util.logging logger and forwards each message, with or without a throwable, at the
 * mapped level.
 */
package com.ibm.greenhat.logging;

/**
 * A logger over java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public void log(Level level, String message) {
        delegate.log(level.julLevel, message);
    }

    /**
     * The delegate takes the message before the throwable.
     */
    public void log(Level level, Throwable thrown, String message) {
        delegate.log(level.julLevel, message, thrown);
    }
}
