/*
 * Specialises the identity object manager for LTPAEndpointResource sources and reports TYPE as its
 * type string.
 */
package com.talnoro.ltpa;

import com.talnoro.identity.AbstractIdentityObjectManager;

public class LTPAIdentityManager extends AbstractIdentityObjectManager< LTPAEndpointResource >{
	public static final String TYPE = "ltpaResource";

	@Override
	public String getType(){
		return TYPE;
	}

}
