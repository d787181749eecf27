/*
 * A checked exception whose getMessage returns the message saved in its own field, not one passed
 * to the superclass.
 */
package com.talnoro.identity;

public class PasswordException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String m_msg;

    public PasswordException(final String message) {
        super();
        m_msg = message;
    }

    @Override
    public String getMessage() {
        return m_msg;
    }
}
