package com.talnoro.ssl;

import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.security.nls.GHMessages;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Trusts the chains that lead to a trusted certificate of the trust store and, when authenticate
 * is set, checks that the server certificate names the host. Certificate dates are checked only
 * when verify is set; PerformClientValidation adds that check for the current date.
 */
public class SSLTrustManager implements X509TrustManager {

    private final HandshakeFailedListener listener;
    private final String host;
    private final boolean useTrusted;
    private final boolean verify;
    private final boolean authenticate;
    /**
     * Null unless useTrusted and the trust store holds a trusted certificate.
     */
    private final PKIXParameters params;
    /**
     * Why a trust store without trusted certificates gave no params; every chain is then refused.
     */
    private InvalidAlgorithmParameterException noTrustAnchors;

    public SSLTrustManager(HandshakeFailedListener listener, IdentityStoreResource trustStore, String host, boolean useTrusted, boolean verify, boolean authenticate) throws GeneralSecurityException {
        this.listener = listener;
        this.host = host;
        this.useTrusted = useTrusted;
        this.verify = verify;
        this.authenticate = authenticate;
        PKIXParameters p = null;
        if (useTrusted) {
            try {
                p = new PKIXParameters(trustStore.getKeyStore());
                p.setRevocationEnabled(false);
            } catch (InvalidAlgorithmParameterException e) {
                noTrustAnchors = e;
            }
        }
        params = p;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A server does not know the client's host name, so only the chain is checked.
        check(chain, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authenticate);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> ret = new ArrayList<>();
        if (params != null) {
            for (TrustAnchor anchor : params.getTrustAnchors()) {
                ret.add(anchor.getTrustedCert());
            }
        }
        return ret.toArray(new X509Certificate[0]);
    }

    private void check(X509Certificate[] chain, boolean checkHost) throws CertificateException {
        try {
            if (useTrusted) {
                checkTrusted(chain);
            }
            if (checkHost) {
                checkHost(chain[0]);
            }
        } catch (CertificateException e) {
            if (listener != null) {
                listener.onHandshakeFailed();
            }
            throw e;
        }
    }

    /**
     * PKIX validation of the chain against the trusted certificates of the trust store. The chain
     * ends before its first trusted certificate. Without verify the chain is validated at the
     * leaf's start date rather than now. A trust store without trusted certificates trusts no chain.
     */
    public void checkTrusted(X509Certificate[] chain) throws CertificateException {
        if (params == null) {
            throw new CertificateException(noTrustAnchors.getLocalizedMessage(), noTrustAnchors);
        }
        List<X509Certificate> path = new ArrayList<>();
        for (X509Certificate cert : chain) {
            if (isTrusted(cert)) {
                break;
            }
            path.add(cert);
        }
        if (path.isEmpty() && chain.length > 0) {
            return;
        }
        try {
            PKIXParameters p = (PKIXParameters) params.clone();
            if (!verify && chain.length > 0) {
                p.setDate(chain[0].getNotBefore());
            }
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(path), p);
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e.getLocalizedMessage(), e);
        }
    }

    private boolean isTrusted(X509Certificate cert) {
        for (TrustAnchor anchor : params.getTrustAnchors()) {
            if (cert.equals(anchor.getTrustedCert())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The alternative names are consulted only when the subject CN does not match.
     */
    private void checkHost(X509Certificate cert) throws CertificateException {
        try {
            checkCN(cert);
        } catch (CertificateException e) {
            Collection<List<?>> san = cert.getSubjectAlternativeNames();
            if (san == null) {
                throw e;
            }
            checkAlternativeNames(san);
        }
    }

    public void checkCN(X509Certificate cert) throws CertificateException {
        if (host == null) {
            throw new CertificateException(GHMessages.SSLTrustManager_nullHostError);
        }
        String subject = cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
        try {
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN") && matchesHost(String.valueOf(rdn.getValue()))) {
                    return;
                }
            }
        } catch (InvalidNameException e) {
            // treated as no CN
        }
        throw new CertificateException(MessageFormat.format(GHMessages.SSLTrustManager_principalMatchFail, host, subject));
    }

    /**
     * Compares the host with the dNSName (2) and iPAddress (7) entries.
     */
    public void checkAlternativeNames(Collection<List<?>> names) throws CertificateException {
        if (host == null) {
            throw new CertificateException(GHMessages.SSLTrustManager_nullHostError);
        }
        for (List<?> name : names) {
            Object type = name.get(0);
            if ((Integer.valueOf(2).equals(type) || Integer.valueOf(7).equals(type)) && matchesHost(String.valueOf(name.get(1)))) {
                return;
            }
        }
        throw new CertificateException(MessageFormat.format(GHMessages.SSLTrustManager_hostNameMatchFail, host));
    }

    /**
     * A name whose first label is "*" matches exactly one leading label of the host.
     */
    private boolean matchesHost(String name) {
        if (name.startsWith("*.")) {
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equalsIgnoreCase(name.substring(1));
        }
        return host.equalsIgnoreCase(name);
    }
}
