/*
 * Reads a username or password from a Config, either directly or through a registered identity, as
 * chosen by a boolean flag property.
 */
package com.talnoro.identity;

import com.talnoro.config.Config;

public class CredentialsResolver {

	private final Config config;

	public CredentialsResolver(Config config) {
		this.config = config;
	}

	public String getUsername(String useIdentityConfigProperty, String configProperty){
		return resolve(useIdentityConfigProperty, configProperty, false);
	}

	public String getPassword(String useIdentityConfigProperty, String configProperty){
		return resolve(useIdentityConfigProperty, configProperty, true);
	}

	/**
	 * If the flag is true (default false), the property holds an identity id looked up in the
	 * AuthenticationManager singleton. A value comes only from a USER identity, since
	 * getUserSettings throws for other types; anything else gives null. If the flag is false, the
	 * property's value is returned as is.
	 */
	private String resolve(String useIdentityProperty, String property, boolean isPassword){
		String val = null;
		boolean useIdentity = config.getBoolean(useIdentityProperty, false);
		if(useIdentity){
			String identityID = config.getString(property);
			if(identityID != null){
				IdentityResource ir = AuthenticationManager.getInstance().getIdentity(identityID);
				if(ir != null && ir.getType() == IdentityType.USER){
					if(isPassword){
						val = ir.getUserSettings().getPassword();
					}else{
						val = ir.getUserSettings().getUsername();
					}
				}
			}
		}else{
			val = config.getString(property);
		}

		return val;
	}
}
