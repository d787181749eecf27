/*
 * LTPA token action that stores a username, a password and an endpoint. getToken fetches a token
 * from LTPATokenUtils on demand, and saveState writes the username and password after the keystore
 * entry.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;
import com.talnoro.ltpa.LTPAEndpointResource;
import com.talnoro.ltpa.LTPATokenUtils;
import com.talnoro.ltpa.LTPATokenWrapper;
import com.talnoro.problems.ProblemSource;

import org.jdom2.Attribute;

public class LTPAAction extends CryptoSecurityAction implements ElementGenerator, ProblemSource {

	private static final String TYPE = "LTPA"; //$NON-NLS-1$
	private String username;
	private String password;
	private LTPAEndpointResource endpoint;
	private String generatedElementId;

	public LTPAAction() {
		super(Type.LTPAToken);
	}
	
	@Override
	public boolean setFromAttribute(Attribute attr) throws Exception {
		// Reports every attribute as handled without reading it, so none of them, keyStoreName
		// included, reaches CryptoSecurityAction.
		return true;
	}
	
	@Override
	public String getType(){ return TYPE; }

	@Override
	protected Config saveState(Config parent) {
		Config config = super.saveState(parent);
		config.set("username", getUsername()); //$NON-NLS-1$
		config.set("password", getPassword()); //$NON-NLS-1$
		return config;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Uses whatever endpoint and credentials are set at the moment of the call; this class neither
	 * saves nor restores the endpoint.
	 */
	public LTPATokenWrapper getToken(){
		return LTPATokenUtils.getToken(endpoint, username, password);
	}
	
	@Override
	public String getGeneratedElementId() {
		return generatedElementId;
	}

	@Override
	public void setGeneratedElementId(String elementId) {
		this.generatedElementId = elementId;
	}
	
	public void setEndpoint(LTPAEndpointResource endpoint){
		this.endpoint = endpoint;
	}
}
