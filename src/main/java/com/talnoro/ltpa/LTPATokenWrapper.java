package com.talnoro.ltpa;

import java.util.Base64;

/**
 * An LTPA token as read from its cookie: the version and the base64 value.
 */
public class LTPATokenWrapper {

    private final LTPAVersion version;
    private final String base64;

    public LTPATokenWrapper(LTPAVersion version, String base64) {
        this.version = version;
        this.base64 = base64;
    }

    public String getVersion() {
        return version.getVersionId();
    }

    public String getBase64() {
        return base64;
    }

    /**
     * @return the raw token
     */
    public byte[] getBytes() {
        return Base64.getMimeDecoder().decode(base64);
    }
}
