/*
 * Checked exception that carries a message, an underlying cause, or both, to its caller.
 */
package com.talnoro.ssl;

public class KeyIdStoreException extends Exception
{
  public KeyIdStoreException(String msg)
  {
    super(msg);
  }

  public KeyIdStoreException(String msg, Throwable cause)
  {
    super(msg,cause);
  }

  public KeyIdStoreException(Throwable cause)
  {
    super(cause);
  }
}
