/*
 * Identity manager whose only addition is reporting its type as "KeyId".
 */
package com.talnoro.ssl;

import com.talnoro.identity.AbstractIdentityManager;

public class KeyIdManager extends AbstractIdentityManager  {
	private static final String TYPE = "KeyId";

	@Override
	public String getType() {
		return TYPE;
	}
}
