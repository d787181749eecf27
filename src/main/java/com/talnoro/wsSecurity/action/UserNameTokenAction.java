/*
 * Holds the settings for a username token action: a user name, a password, and flags for digest,
 * nonce and created timestamp. Values arrive one attribute at a time through setFromAttribute,
 * which returns false for names it does not handle. They leave through saveState, which adds these
 * keys after the parent's time-based state. The password stays plain in memory and is encrypted
 * only as it is written, so saved state read back through setFromAttribute yields the same
 * password.
 */
package com.talnoro.wsSecurity.action;

import com.talnoro.config.Config;
import com.talnoro.utils.GeneralUtils;

import org.jdom2.Attribute;
import org.jdom2.DataConversionException;

public class UserNameTokenAction extends TimeBasedAction implements ElementGenerator, TokenReference{
	private String username;
	private String password;
	private boolean digested;
	private boolean nonced;
	private boolean created;

	/**
	 * Uniquely identifies the generated element within the document
	 */
	private String generatedElementId = null;

	public static final String TYPE= "user";

	public UserNameTokenAction() {
		super(SecurityAction.Type.UserToken);
	}

	public boolean isDigested() {
		return digested;
	}

	public void setDigested(boolean digested) {
		this.digested = digested;
	}
	public boolean isNonced() {
		return nonced;
	}

	public void setNonced(boolean nonced) {
		this.nonced = nonced;
	}
	public boolean isCreated() {
		return created;
	}

	public void setCreated(boolean created) {
		this.created = created;
	}
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getGeneratedElementId() {
		return generatedElementId;
	}

	@Override
	public void setGeneratedElementId(String generatedElementId) {
		this.generatedElementId = generatedElementId;
	}

	@Override
	public boolean setFromAttribute(Attribute attr) throws Exception {
		if(attr.getName().equals("username")) {
			setUsername(attr.getValue());
		} else if(attr.getName().equals("password")) {
			try {
				// saveState writes the password encrypted; a plain value is taken as it stands.
				setPassword(GeneralUtils.getPlainTextPassword(attr.getValue()));
			} catch (Exception e) {
				// The exception is unchecked, so a password that cannot be decrypted is not
				// reported through the checked Exception the boolean branches use.
				throw new RuntimeException("Unable to decrypt password", e);
			}
		} else if(attr.getName().equals("digested")) {
			try {
				setDigested(attr.getBooleanValue());
			} catch (DataConversionException e) {
				throw new Exception("digested should be a boolean; was '" + attr.getValue() + "'");
			}
		} else if(attr.getName().equals("nonced")) {
			try {
				setNonced(attr.getBooleanValue());
			} catch (DataConversionException e) {
				throw new Exception("nonced should be a boolean; was '" + attr.getValue() + "'");
			}
		} else if(attr.getName().equals("created")) {
			try {
				setCreated(attr.getBooleanValue());
			} catch (DataConversionException e) {
				throw new Exception("created should be a boolean; was '" + attr.getValue() + "'");
			}
		} else {
			return false;
		}
		return true;
	}
	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected Config saveState(Config config) {
		// The parent writes its keys first, and the config it returns is the one these keys are
		// added to.
		config = super.saveState(config);

		config.set("username", getUsername());
		config.set("password", GeneralUtils.getEncryptedPassword(getPassword()));
		config.set("digested", isDigested());
		config.set("nonced", isNonced());
		config.set("created", isCreated());

		return config;
	}

}
