/*
 * Single-method callback contract; onHandshakeFailed takes no arguments and returns nothing.
 */
package com.talnoro.ssl;

public interface HandshakeFailedListener {
	
	public void onHandshakeFailed();

}
