package com.talnoro.security.utils;

/**
 * Checked exception carrying only a message, with no cause.
 */
public class CryptoException extends Exception {

	/**
	 * Constructor.
	 *
	 * @param msg
	 *            Exception message.
	 */
	public CryptoException(String msg) {
		super(msg);
	}
}
