package com.talnoro.identity;

import com.talnoro.config.Config;
import com.talnoro.ltpa.LTPASettings;
import com.talnoro.security.nls.GHMessages;

import java.text.MessageFormat;

/**
 * A resource model of an identity that is suitable for storage as an editable
 * resource entity and as standard message selector
 */
public class IdentityResource
{
	private static final String CONFIG_TYPE = "type";
	private static final String CONFIG_NAME = "name";
	
	private String m_name;
	/**
	 * Defaults to USER, so the type is never null and getUserSettings works without calling
	 * setType.
	 */
	private IdentityType m_type = IdentityType.USER;
	/**
	 * Settings exist for every type. Only the one matching m_type is saved, restored, printed or
	 * returned by its type-checked getter.
	 */
	private UserSettings m_userSettings = new UserSettings();
	private CertificateSettings m_certSettings = new CertificateSettings();
	private SshSettings m_sshSettings = new SshSettings();
	private RACFSettings racfSettings = new RACFSettings();
	private LTPASettings ltpaSettings = new LTPASettings();

	/**
	 * @return The type of the identity under these settings; never null
	 */
	public IdentityType getType()
	{
		return m_type;
	}
	
	/**
	 * @param type
	 *            The type for the identity under these settings; must not be null
	 */
	public void setType(IdentityType type)
	{
		if (type == null)
			throw new IllegalArgumentException("Cannot set a null Type on a IdentityResourceSettings");
		
		m_type = type;
	}
	
	/**
	 * @return The UserIdentitySettings for this identity only if the type is
	 *         Type.USER; throws a RuntimeException otherwise
	 */
	public UserSettings getUserSettings()
	{
		if (getType() == IdentityType.USER)
			return m_userSettings;
		throw new RuntimeException("Cannot access user settings when the type is not Type.USER"); //$NON-NLS-1$
	}

	/**
	 * @param userSettings
	 *            The new UserIdentitySettings for this identity; must not be
	 *            null
	 */
	public void setUserSettings(UserSettings userSettings)
	{
		if (userSettings == null)
			throw new IllegalArgumentException("Cannot set a null UserIdentitySettings on a IdentityResourceSettings"); //$NON-NLS-1$
		
		m_userSettings = userSettings;
	}
	
	/**
	 * @return The CertificateIdentitySettings for this identity only if the type
	 *         is Type.CERTIFICATE; throws a RuntimeException otherwise
	 */
	public CertificateSettings getCertificateSettings()
	{
		if (getType() == IdentityType.CERTIFICATE)
			return m_certSettings;
		throw new RuntimeException("Cannot access user settings when the type is not Type.CERTIFICATE"); //$NON-NLS-1$
	}
	
	/**
	 * @param certSettings
	 *            The new CertificateIdentitySettings for this identity; must not
	 *            be null
	 */
	public void setCertificateSettings(CertificateSettings certSettings)
	{
		if (certSettings == null)
			throw new IllegalArgumentException("Cannot set a null CertificateIdentitySettings on a IdentityResourceSettings"); //$NON-NLS-1$
		
		m_certSettings = certSettings;
	}
	
	public void saveState(Config config)
	{
		// Only the active type's settings are written. Settings held for other types are not
		// saved.
		config.set(CONFIG_TYPE, m_type.name());
		config.set(CONFIG_NAME, getName());

		switch (m_type) {
		case USER:
			m_userSettings.saveState(config);
			break;
		case CERTIFICATE:
			m_certSettings.saveState(config);
			break;
		case SSH:
			m_sshSettings.saveState(config);
			break;
		case RACF:
			racfSettings.saveState(config);
			break;
		case LTPA:
			ltpaSettings.saveState(config);
			break;
		}
	}
	
	public void restoreState(Config config) {
		// A missing type falls back to USER. valueOf throws IllegalArgumentException for a name
		// not in IdentityType.
		String typeString = config.getString (CONFIG_TYPE, IdentityType.USER.name());
		setName(config.getString(CONFIG_NAME));
		if (typeString != null) {
			// Assigned directly, bypassing setType. Settings of other types keep their in-memory
			// values.
			m_type  = IdentityType.valueOf(typeString);

			switch (m_type) {
			case USER:
				m_userSettings.restoreState(config);
				break;
			case CERTIFICATE:
				m_certSettings.restoreState(config);
				break;
			case SSH:
				m_sshSettings.restoreState(config);
				break;
			case RACF:
				racfSettings.restoreState(config);
				break;
			case LTPA:
				ltpaSettings.restoreState(config);
				break;
			}
		}
	}
	
	@Override
	public String toString()
	{
		String settings = null;
		switch (m_type) {
		case USER:
			settings = m_userSettings.toString();
			break;
		case CERTIFICATE:
			settings = m_certSettings.toString();
			break;
		case SSH:
			settings = m_sshSettings.toString();
			break;
		case RACF:
			settings = racfSettings.toString();
			break;
		case LTPA:
			settings = ltpaSettings.toString();
			break;
		}
		
		// A null name selects the second format, which is given only the type and the settings.
		if (getName() != null)
			return MessageFormat.format(GHMessages.IdentityResource_toStringReturn1, m_type, getName(), settings);
		
		return MessageFormat.format(GHMessages.IdentityResource_toStringReturn2, m_type, settings);
	}

	/**
	 * @return The SshIdentitySettings for this identity only if the type is
	 *         Type.SSH; throws a RuntimeException otherwise
	 */
	public SshSettings getSshSettings()
	{
		if (getType() == IdentityType.SSH)
			return m_sshSettings;
		throw new RuntimeException("Cannot access ssh settings when the type is not Type.SSH"); //$NON-NLS-1$
	}

	/**
	 * @param value
	 *            The new SshIdentitySettings for this identity; must not
	 *            be null
	 */
	public void setSshSettings(SshSettings value)
	{
		if (value == null)
			throw new IllegalArgumentException("Cannot set a null SshIdentitySettings on a IdentityResourceSettings"); //$NON-NLS-1$
		
		m_sshSettings = value;
	}

	/**
	 * Returns a RACF settings settings instance
	 * @return RACFSettings
	 */
	public RACFSettings getRACFSettings() {
		if(getType() == IdentityType.RACF) {
			return racfSettings;
		}
		throw new RuntimeException("Cannot access RACF settings when the type is not Type.RACF"); //$NON-NLS-1$
	}

	/**
	 * Sets a RACF settings instance in the underlying IdentityResourceSettings. Passing a null instance
	 * will cause an IllegalArgumentException
	 * @param value
	 */
	public void setRACFSettings(RACFSettings value) {
		if (value == null) {
			throw new IllegalArgumentException("Cannot set a null RACFSettings on a IdentityResourceSettings"); //$NON-NLS-1$
		} else {
			this.racfSettings = value;
		}
	}

	/**
	 * Unlike the other settings, this getter has no type check, and the setter accepts null.
	 */
	public LTPASettings getLtpaSettings() {
		return ltpaSettings;
	}

	public void setLtpaSettings(LTPASettings ltpaSettings) {
		this.ltpaSettings = ltpaSettings;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}

}
