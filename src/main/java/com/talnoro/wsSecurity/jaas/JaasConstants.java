/*
 * Each constant pairs an application name with a handler kind and a JAAS configuration string that
 * defines that name.
 */
package com.talnoro.wsSecurity.jaas;

/**
 * Enumeration of well known Jaas application names and descriptions.
 * 
 */
public enum JaasConstants {
	/**
	 * Jboss
	 */
	SimpleJBoss()
	{
		@Override
		public String getAppName() {return "JBoss";}
		
		@Override
		public JaasHandler getHandler() {return JaasHandler.SimpleUsernamePassword;}

		// The string opens with the getAppName value, so its login module entries are found under
		// that name.
		@Override
		public String getConfiguration() {return "JBoss {  org.jboss.security.ClientLoginModule required;};";}	
	};

	
	public abstract String getAppName();
	public abstract JaasHandler getHandler();
	public abstract String getConfiguration();

}
