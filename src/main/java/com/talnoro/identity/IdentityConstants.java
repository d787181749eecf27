/*
 * Holds four shared string constants; the class is final, so it cannot be subclassed.
 */
package com.talnoro.identity;

public final class IdentityConstants {

	public static final String IDENTITY_PROVIDER_CONFIG = "identityProvider";
	public static final String IDENTITY_RESOURCE_ID = "identityID";
	public static final String CREDENTIALS_TYPE_USER_IDENTITY = "userIdentity";
	public static final String CREDENTIALS_TYPE_USERNAME_PASSWORD = "usernamePassword";

}
