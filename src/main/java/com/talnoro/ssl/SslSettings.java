/*
 * Holds the SSL options for the server and client sides and persists them to a Config under fixed
 * keys. Loading accepts two layouts: when the legacy marker key is present, SslConfigMigrator
 * converts the old layout first; otherwise the keys are read directly. saveState and restoreState
 * use the same key constants, so a saved instance restored again carries the same values back.
 * equals and hashCode cover the same seven fields, which keeps them consistent for hash-based
 * collections.
 */
package com.talnoro.ssl;

import com.talnoro.config.Config;
import com.talnoro.config.ConfigSerializable;

public class SslSettings implements ConfigSerializable {

    /**
     * Any non-null value under this key marks a Config as the legacy layout; both fromConfig and
     * migrateIfNecessary test it.
     */
    private static final String OLD_SSL_CONFIG_IDENTIFYING_PROPERTY = "specifyProvidedCertificate";
    public static final String USE_SSL = "useSsl";
    private static final String SERVER_IDENTITY_STORE_ID = "serverIdentityStoreId";
    private static final String SERVER_KEY_ALIAS = "serverKeyAlias";
    private static final String SERVER_TRUST_STORE_ID = "serverTrustStoreId";
    private static final String CLIENT_IDENTITY_STORE_ID = "clientIdentityStoreId";
    private static final String CLIENT_TRUST_STORE_ID = "clientTrustStoreId";
    private static final String SSL_PROTOCOL_OVERRIDE = "sslProtocolOverride";

    private boolean useSsl;
    private String serverIdentityStoreId;
    private String serverKeyAlias;
    private String serverTrustStoreId;
    private String clientIdentityStoreId;
    private String clientTrustStoreId;
    private String sslProtocolOverride;

    public boolean isUseSsl() {
        return useSsl;
    }

    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    public String getServerIdentityStoreId() {
        return serverIdentityStoreId;
    }

    public void setServerIdentityStoreId(String serverKeyStoreId) {
        this.serverIdentityStoreId = serverKeyStoreId;
    }

    public String getServerKeyAlias() {
        return serverKeyAlias;
    }

    public void setServerKeyAlias(String serverKeyAlias) {
        this.serverKeyAlias = serverKeyAlias;
    }

    public String getServerTrustStoreId() {
        return serverTrustStoreId;
    }

    public void setServerTrustStoreId(String serverTrustStoreId) {
        this.serverTrustStoreId = serverTrustStoreId;
    }

    public String getClientIdentityStoreId() {
        return clientIdentityStoreId;
    }

    public void setClientIdentityStoreId(String clientIdentityStoreId) {
        this.clientIdentityStoreId = clientIdentityStoreId;
    }

    public String getClientTrustStoreId() {
        return clientTrustStoreId;
    }

    public void setClientTrustStoreId(String clientTrustStoreId) {
        this.clientTrustStoreId = clientTrustStoreId;
    }

    public String getSslProtocolOverride() {
        return sslProtocolOverride;
    }

    public void setSslProtocolOverride(String sslProtocolOverride) {
        this.sslProtocolOverride = sslProtocolOverride;
    }

    /**
     * useSsl is always written with set, while each string field goes through setOnlyNonBlank
     * instead. The migrator never sets the protocol override, so migrated data carries none.
     */
    @Override
    public void saveState(Config config) {
        config.set(USE_SSL, isUseSsl());
        config.setOnlyNonBlank(SERVER_IDENTITY_STORE_ID, getServerIdentityStoreId());
        config.setOnlyNonBlank(SERVER_KEY_ALIAS, getServerKeyAlias());
        config.setOnlyNonBlank(SERVER_TRUST_STORE_ID, getServerTrustStoreId());
        config.setOnlyNonBlank(CLIENT_IDENTITY_STORE_ID, getClientIdentityStoreId());
        config.setOnlyNonBlank(CLIENT_TRUST_STORE_ID, getClientTrustStoreId());
        config.setOnlyNonBlank(SSL_PROTOCOL_OVERRIDE, getSslProtocolOverride());
    }

    /**
     * Migration happens before any field is read, so the seven reads below only ever see
     * current-format keys, even when the state was saved in the legacy layout. false is passed as
     * the default for useSsl.
     */
    @Override
    public void restoreState(Config state) {
        Config config = migrateIfNecessary(state);

        setUseSsl(config.getBoolean(USE_SSL, false));
        setServerIdentityStoreId(config.getString(SERVER_IDENTITY_STORE_ID));
        setServerKeyAlias(config.getString(SERVER_KEY_ALIAS));
        setServerTrustStoreId(config.getString(SERVER_TRUST_STORE_ID));
        setClientIdentityStoreId(config.getString(CLIENT_IDENTITY_STORE_ID));
        setClientTrustStoreId(config.getString(CLIENT_TRUST_STORE_ID));
        setSslProtocolOverride(config.getString(SSL_PROTOCOL_OVERRIDE));
    }

    /**
     * Legacy data is returned straight from the migrator with no Config round trip, whereas
     * restoreState goes through saveState into a new Config first. Current-format data is loaded
     * into a new instance.
     */
    public static SslSettings fromConfig(Config config) {
        if (config.getString(OLD_SSL_CONFIG_IDENTIFYING_PROPERTY) != null) {
            return SslConfigMigrator.migrate(config);
        } else {
            SslSettings settings = new SslSettings();
            settings.restoreState(config);
            return settings;
        }
    }

    /**
     * Returns the input itself for current-format data. For legacy data it migrates, then saves
     * the result into state.createNew(), so the caller reads current keys.
     */
    private static Config migrateIfNecessary(Config state) {
        if (state.getString(OLD_SSL_CONFIG_IDENTIFYING_PROPERTY) != null) {
            SslSettings migrated = SslConfigMigrator.migrate(state);
            Config migratedConfig = state.createNew();
            migrated.saveState(migratedConfig);
            return migratedConfig;
        }
        return state;
    }

    /**
     * Uses the 31-based combination over the same seven fields that equals compares. Null strings
     * add 0, and useSsl adds 1231 or 1237, the values Boolean.hashCode uses for true and false.
     * Example: a new instance with nothing set reaches 31^6 = 887503681 after the strings, then 31
     * * 887503681 + 1237 wraps in int arithmetic to 1742811572.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((clientIdentityStoreId == null) ? 0 : clientIdentityStoreId.hashCode());
        result = prime * result + ((clientTrustStoreId == null) ? 0 : clientTrustStoreId.hashCode());
        result = prime * result + ((serverIdentityStoreId == null) ? 0 : serverIdentityStoreId.hashCode());
        result = prime * result + ((serverKeyAlias == null) ? 0 : serverKeyAlias.hashCode());
        result = prime * result + ((serverTrustStoreId == null) ? 0 : serverTrustStoreId.hashCode());
        result = prime * result + ((sslProtocolOverride == null) ? 0 : sslProtocolOverride.hashCode());
        result = prime * result + (useSsl ? 1231 : 1237);
        return result;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals an SslSettings.
     * Each string is compared null-safely, with two nulls counting as equal, and useSsl is
     * compared last.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SslSettings other = (SslSettings) obj;
        if (clientIdentityStoreId == null) {
            if (other.clientIdentityStoreId != null) {
                return false;
            }
        } else if (!clientIdentityStoreId.equals(other.clientIdentityStoreId)) {
            return false;
        }
        if (clientTrustStoreId == null) {
            if (other.clientTrustStoreId != null) {
                return false;
            }
        } else if (!clientTrustStoreId.equals(other.clientTrustStoreId)) {
            return false;
        }
        if (serverIdentityStoreId == null) {
            if (other.serverIdentityStoreId != null) {
                return false;
            }
        } else if (!serverIdentityStoreId.equals(other.serverIdentityStoreId)) {
            return false;
        }
        if (serverKeyAlias == null) {
            if (other.serverKeyAlias != null) {
                return false;
            }
        } else if (!serverKeyAlias.equals(other.serverKeyAlias)) {
            return false;
        }
        if (serverTrustStoreId == null) {
            if (other.serverTrustStoreId != null) {
                return false;
            }
        } else if (!serverTrustStoreId.equals(other.serverTrustStoreId)) {
            return false;
        }
        if (sslProtocolOverride == null) {
            if (other.sslProtocolOverride != null) {
                return false;
            }
        } else if (!sslProtocolOverride.equals(other.sslProtocolOverride)) {
            return false;
        }
        if (useSsl != other.useSsl) {
            return false;
        }
        return true;
    }
}
