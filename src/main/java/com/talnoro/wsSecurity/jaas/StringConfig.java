package com.talnoro.wsSecurity.jaas;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * A JAAS configuration object based on a JAAS configuration string.
 * 
 *
 */
public class StringConfig extends Configuration {

	/**
	 * Never null; a null input is stored as an empty string.
	 */
	private String configurationString = "";
	
	private HashMap<String, List<AppConfigurationEntry>> configuration;

	/**
	 * Construct a jaas configuration from config string.
	 * 
	 * @param configText
	 * 				Jaas configuration string.
	 * 
	 * @throws IOException
	 * 				If the configuration string is malformed.
	 */
	public StringConfig(String configText) throws IOException {
		setConfigurationString(configText);
	}
	
	/**
	 * Get configuration string represented by this object.
	 * 
	 * @return configuration string.
	 */
	public String getConfigurationString(){
		return configurationString;
	}

	/**
	 * Update configuration for this object.
	 * 
	 * @param configurationString
	 * 				New configuration.
	 * @throws IOException
	 * 				If configuration is invalid.
	 */
	public void setConfigurationString(String configurationString)
	throws IOException {
		// Null clears the parsed entries, so every lookup then returns null.
		if(configurationString == null) {
			this.configurationString = "";
			this.configuration = null;
		}else {
			// A string that fails to parse leaves the previous string and entries in place.
			String previous = this.configurationString;
			this.configurationString = configurationString;
			try {
				init();
			} catch (IOException e) {
				this.configurationString = previous;
				throw e;
			}
		}
	}
	
	@Override
	public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
		if(configuration == null) {
			return null;
		}else {
			List<AppConfigurationEntry> entry = configuration.get(name);
			// An application declared with no modules, as in 'App { };', is treated like an
			// unknown name.
			if(entry == null || entry.size() == 0) {
				return null;
			}else {
				return entry.toArray(new AppConfigurationEntry[0]);
			}
		}
	}

	@Override
	public void refresh() {
		try {
			init();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Parse the configuration string.
	 * 
	 * @throws IOException
	 * 				If configuration string is malformed
	 */
	private void init() throws IOException{
		StringReader r = new StringReader(configurationString);
		BufferedReader br = new BufferedReader(r);
		StreamTokenizer st = new StreamTokenizer(br);
		// A quoted token comes back as '"' with its contents in sval, which is why argument values
		// accept it.
		st.quoteChar('"');
		// Lets $, _ and - appear inside names; once a word starts, digits and dots stay in it, so
		// a dotted class name is one word.
		st.wordChars('$', '$');
		st.wordChars('_', '_');
		st.wordChars('-', '-');
		// Digits start a word too, so an unquoted number is a value like any other word.
		st.ordinaryChars('0', '9');
		st.wordChars('0', '9');
		// Keeps case, so application lookups and class names are case-sensitive.
		st.lowerCaseMode(false);
		st.slashSlashComments(true);
		st.slashStarComments(true);
		// Newlines are plain whitespace; lineno() still counts them for error messages.
		st.eolIsSignificant(false);
		// Built anew on each parse, so refresh reflects the current string, and kept only once the
		// whole string has parsed.
		HashMap<String, List<AppConfigurationEntry>> configuration = new HashMap<String, List<AppConfigurationEntry>>();
		int token;
		// Begin main tokenizer loop 
		// Multiple application definitions
		for (token = st.nextToken(); token != StreamTokenizer.TT_EOF; token = st
				.nextToken()) {
			String appName = st.sval;
			// Start application definition
			token = st.nextToken();
			if ('{' != token) {
				throw new IOException("Invalid Configuration: Missing '{' at line: "
						+ st.lineno());
			} else {
				// List of modules
				List<AppConfigurationEntry> entries = new LinkedList<AppConfigurationEntry>();
				for (token = st.nextToken(); '}' != token
						&& token != StreamTokenizer.TT_EOF; token = st
						.nextToken()) {
					// Start module definition
					if (token != StreamTokenizer.TT_WORD) {
						throw new IOException(
								"Invalid Configuration: Missing module class name at line: "
										+ st.lineno());
					}
					String moduleClassName = st.sval;
					token = st.nextToken();
					if (token != StreamTokenizer.TT_WORD) {
						throw new IOException(
								"Invalid Configuration: Missing control flag at line: "
										+ st.lineno());
					}
					AppConfigurationEntry.LoginModuleControlFlag controlFlag;
					{
						String cF = st.sval;
						// Flags match case-insensitively, e.g. 'required' or 'Required'.
						if (cF.equalsIgnoreCase("REQUIRED")) {
							controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
						} else if (cF.equalsIgnoreCase("REQUISITE")) {
							controlFlag = AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
						} else if (cF.equalsIgnoreCase("SUFFICIENT")) {
							controlFlag = AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
						} else if (cF.equalsIgnoreCase("OPTIONAL")) {
							controlFlag = AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
						} else {
							throw new IOException(
									"Invalid Configuration: Unknow control flag: "
											+ cF + " at line: " + st.lineno());
						}
					}
					// Arguments for module.
					HashMap<String, String> arguments = new HashMap<String, String>();
					for (token = st.nextToken(); ';' != token
							&& token != StreamTokenizer.TT_EOF; token = st
							.nextToken()) {
						if (token != StreamTokenizer.TT_WORD) {
							throw new IOException(
									"Invalid Configuration: invalid argument at line: "
											+ st.lineno());
						}
						String key = st.sval;
						token = st.nextToken();
						if ('=' != token) {
							throw new IOException(
									"Invalid Configuration: missing '=' after arugment key at line: "
											+ st.lineno());
						}
						token = st.nextToken();
						// Allow argument value to be either quoted or not quoted.
						if ('"' != token && token != StreamTokenizer.TT_WORD) {
							throw new IOException(
									"Invalid Configuration: invalid argument value at line: "
											+ st.lineno());
						}
						// A repeated key within one module keeps the last value.
						arguments.put(key, st.sval);
					}
					AppConfigurationEntry entry = new AppConfigurationEntry(moduleClassName, controlFlag, arguments);
					entries.add(entry);
					// End of module definition.
				}
				// Reached at EOF too, so an unclosed block is rejected here.
				if (token != '}') {
					throw new IOException(
							"Invalid Configuration: Missing '}' at line: "
									+ st.lineno());
				}
				// Each application block must end with '};', as in 'JBoss { ... };'.
				token = st.nextToken(); // Extract ';' token
				if (token != ';') {
					throw new IOException(
							"Invalid Configuration: Missing ';' at line: "
									+ st.lineno());
				}
				// End of application definition.
				if (configuration.containsKey(appName)) {
					// Checked only after the whole block parses, so the reported line is that of
					// the closing ';'.
					throw new IOException(
							"Invalid Configuration: Application name specified more than once at line: "
									+ st.lineno());
				} else {
					configuration.put(appName, entries);
				}
			}
		}
		this.configuration = configuration;
	}
}
