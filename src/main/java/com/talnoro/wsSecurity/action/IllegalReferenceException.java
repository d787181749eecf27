/*
 * A checked exception that carries an optional message and cause through the four standard
 * Exception constructors.
 */
package com.talnoro.wsSecurity.action;

public class IllegalReferenceException extends Exception {

	/**
	 * A fixed serial id keeps serialized instances compatible when the class is recompiled.
	 */
	private static final long serialVersionUID = 7358060945186634196L;

	public IllegalReferenceException() {
	}

	public IllegalReferenceException(String message) {
		super(message);
	}

	public IllegalReferenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public IllegalReferenceException(Throwable cause) {
		super(cause);
	}

}
