/*
 * Builds a Logger over the java.util.logging logger named after the class's full name.
 */
package com.ibm.greenhat.logging;

public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(java.util.logging.Logger.getLogger(type.getName()));
    }
}
