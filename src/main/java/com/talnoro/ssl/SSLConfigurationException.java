/*
 * Unchecked exception carrying a message and an optional cause; callers need not declare it.
 */
package com.talnoro.ssl;

@SuppressWarnings("serial")
public class SSLConfigurationException extends RuntimeException {
	
	public SSLConfigurationException(String msg) {
		super(msg);
	}

	public SSLConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
}
