/*
 * Declares one store entry: its alias, certificate chain and certificate, key, password with a
 * correctness check, and entry type.
 */
package com.talnoro.identity;

import java.security.Key;
import java.security.cert.X509Certificate;

public interface IdentityObject {
    public String getAlias();

    public X509Certificate[] getCertificateChain();

    public X509Certificate getCertificate();

    public Key getKey();

    public boolean isPasswordCorrect();

    public String getPassword();

    public void setPassword(String password);
    
    public String entryType();
}
