package com.talnoro.security.utils;

/**
 * Exception to be thrown when an exception occurs within a security code path.
 *
 */
public class GHSecurityException extends Exception
{
	/**
	 * Constructs a GHSecurityException from another exception.
	 * 
	 * @param e the exception that is wrapped by this GHSecurityException.
	 */
	public GHSecurityException( Exception e )
	{
		// With no explicit message, getMessage returns the wrapped exception's toString.
		super( e );
	}
	

	/**
	 * Constructs a GHSecurityException.
	 * 
	 * @param message the message for this GHSecurityException.
	 * @param e the exception that is wrapped by this GHSecurityException.
	 */
	public GHSecurityException( String message, Throwable e )
	{
		// Keeps both the given message and the cause.
		super( message, e );
	}

	/**
	 * Constructs a GHSecurityException.
	 * 
	 * @param message the message for this GHSecurityException.
	 */
	public GHSecurityException( String message )
	{
		super( message );
	}
}
