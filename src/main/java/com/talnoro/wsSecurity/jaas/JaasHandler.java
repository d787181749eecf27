package com.talnoro.wsSecurity.jaas;

/**
 * Enumeration of well known JaasHandler names.
 *  
 */
public enum JaasHandler {
	/**
	 * The only handler; JaasConstants.SimpleJBoss returns it from getHandler.
	 */
	SimpleUsernamePassword;
}
