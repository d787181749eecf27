package com.talnoro.ltpa;

/**
 * The LTPA token versions, with the namespace of their token type and the cookie that carries them.
 */
public enum LTPAVersion {
    LTPA1("LTPA", "http://www.ibm.com/websphere/appserver/tokentype/5.0.2", "LtpaToken"),
    LTPA2("LTPAv2", "http://www.ibm.com/websphere/appserver/tokentype", "LtpaToken2");

    private final String versionId;
    private final String namespace;
    private final String cookieName;

    LTPAVersion(String versionId, String namespace, String cookieName) {
        this.versionId = versionId;
        this.namespace = namespace;
        this.cookieName = cookieName;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getCookieName() {
        return cookieName;
    }

    /**
     * @return the version with that id; version 2 for an unknown id
     */
    public static LTPAVersion getByVersionId(String versionId) {
        return LTPA1.versionId.equals(versionId) ? LTPA1 : LTPA2;
    }
}
