/*
 * Probes an SSL/TLS endpoint, directly or through an HTTP CONNECT proxy, and writes a readable
 * diagnostic report. The constructor does all the probing. If local settings don't use SSL, it
 * first tests whether the peer answers SSL anyway. It then tries SSLv3 through TLS 1.2 and SSLv2,
 * picks the highest server version the client context allows, and records the certificates,
 * mutual-auth flag and trust manager from that handshake. report only reads these fields and
 * appends localized messages, so it is meaningful only after construction.
 */
package com.talnoro.ssl.analyze;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.SSLTrustManager;
import com.talnoro.ssl.SslSettings;
import com.talnoro.ssl.SslSettingsUtils;
import com.talnoro.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.hc.core5.http.message.BasicLineParser;
import org.apache.hc.core5.http.message.StatusLine;
import org.apache.hc.core5.util.CharArrayBuffer;

/**
 * Generate a detailed report on the security properties and compatibility of
 * an SSL endpoint.  Disclaimer: this doesn't do a terribly robust job of
 * parsing the responses.
 *
 */
public class AnalyzeEndpoint {

    /**
     * Five seconds in milliseconds (5000), used as the read timeout for the SSL probe and the
     * proxy reply.
     */
    static final int TIMEOUT = (int)TimeUnit.SECONDS.toMillis(5);
    /**
     * Stays null when the client context can't be created; the version choice then assumes 0x303.
     */
    SSLContext ctx;
    /**
     * Wire versions the server accepted, sorted highest first after construction, e.g. [0x303,
     * 0x301].
     */
    List<Integer> protocols = new ArrayList<>();
    X509Certificate[] certificates;
    SSLTrustManager trustManager;
    Set<Integer> cipherSuites = new TreeSet<>();
    int useVersion;
    boolean isMutualAuth;
    /**
     * Set only when local settings disable SSL and the peer answers an SSL hello with an alert.
     */
    boolean isPeerUsingSSLAndWeAreNot;
    /**
     * True when no trust store exists for the configured id; report then skips the chain and
     * hostname checks.
     */
    boolean trustAll = false;
    private HTTPProxyDetails proxy;

    /**
     * Same as the proxy form with no proxy.
     */
    public AnalyzeEndpoint(String name, int port, SslSettings sslSettings) {
        this(name, port, null, sslSettings);
    }

    public AnalyzeEndpoint(String name, int port, HTTPProxyDetails proxy, SslSettings sslSettings) {
        this.proxy = proxy;

        // When SSL is off locally and the peer is not SSL either, nothing is probed; protocols
        // stays empty and report prints the no-SSL message.
        if(!sslSettings.isUseSsl()) {
            isPeerUsingSSLAndWeAreNot = isSSL(name, port);
            if( !isPeerUsingSSLAndWeAreNot ) {
                return;
            }
        }

        // Any failure leaves ctx null, and probing continues anyway.
        try {
            ctx = SslSettingsUtils.createClientContext(AuthenticationManager.getInstance(), sslSettings, name);
        }catch(Exception e) {
            // nothing to do
        }
        // Versions 0x300 to 0x303 are SSLv3 and TLS 1.0 to 1.2. Each is a separate connection
        // offering the full cipher list, and any non-null response counts as support.
        for(int v = 0x300; v <= 0x303; ++v) {
            Response r = Request.connect(name, port, v, CipherSuites.getCiphers(), proxy);
            if(r != null) {
                protocols.add(Integer.valueOf(v));
            }
        }
        // SSLv2 is probed with its own request type and recorded as 0x200.
        if(SSLv2Request.connect(name, port, proxy) != null) {
            protocols.add(Integer.valueOf(0x200));
        }
        // Sorting then reversing puts the highest version first, so the loop below reaches the
        // best one first.
        Collections.sort(protocols);
        Collections.reverse(protocols);
        // use the highest protocol that both sides support
        int maxClient = (ctx != null) ? highest(ctx.getProtocol()) : 0x303;
        // Versions above the client's maximum are skipped; the first one at or below it is used.
        // For example, server [0x303, 0x302] with a TLSv1.1 client gives maxClient 0x302, so 0x302
        // is chosen.
        for(Iterator<Integer> it = protocols.iterator(); it.hasNext();) {
            useVersion = it.next().intValue();
            if(useVersion > maxClient) {
                continue;
            }
            supportedSuites(name, port, useVersion);

            // A second handshake at the chosen version captures the server certificates and the
            // client-auth request.
            Response sh  = Request.connect(name, port, useVersion, CipherSuites.getCiphers(), proxy);
            if(sh != null) {
                isMutualAuth = sh.mutualAuth;
                certificates = sh.certificates.toArray(new X509Certificate[0]);
                try {
                     IdentityStoreResource trustedStore = AuthenticationManager.getInstance().getIdentityStore(sslSettings.getClientTrustStoreId());
                    // With no trust store, trustAll is set and the trust manager gets false for
                    // its three flags.
                    trustAll = trustedStore == null;
                    trustManager = new SSLTrustManager(null, trustedStore, name, trustedStore != null, trustedStore != null, trustedStore!=null);
                } catch(Exception e) {
                    // ignore invalid keystore
                }
            }
            // Stops after the first usable version even when this handshake returned null, so
            // certificates stays null in that case.
            break; // no reason to look at other protocols
        }
    }

    /**
     * For 0x3NN the minor byte minus one gives the TLS minor version, e.g. 0x303 gives "TLSv1.2"
     * and 0x301 gives "TLSv1.0".
     */
    private String versionString(int version) {
        if(version == 0x200) {
            return "SSLv2";
        }
        if(version == 0x300) {
            return "SSLv3";
        }
        if((version >>> 8) == 3) {
            return "TLSv1." + ((version & 0xff) - 1);
        }
        return "Unknown version " + version;
    }

    /**
     * Maps a JSSE protocol name to its wire version. TLSv1.3 gives 0x303, the highest version
     * probed. Unknown names give -1.
     */
    private int highest(String protocol) {
        if("SSL_TLSv2".equals(protocol) || "TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) {
            return 0x303;
        }
        if("TLSv1.1".equals(protocol)) {
            return 0x302;
        }
        if("TLSv1".equals(protocol) || "TLSv1.0".equals(protocol) || "TLS".equals(protocol) || "SSL_TLS".equals(protocol)) {
            return 0x301;
        }
        if("SSL".equals(protocol) || "SSLv3".equals(protocol)) {
            return 0x300;
        }
        if("SSLv2".equals(protocol)) {
            return 0x200;
        }
        return -1;
    }

    /**
     * Sends an SSLv3 hello with no cipher suites; an SSL server answers with an alert record,
     * whose 7 bytes are a 5-byte record header plus a 2-byte alert. Any error or failed proxy
     * tunnel gives false, and the socket is always closed.
     */
    private boolean isSSL(String name, int port) {
        Socket socket = null;
        try {
            // The proxy is used only with a non-blank host and a positive port; report applies the
            // same test.
            if(proxy != null && !StringUtils.isBlankOrNull(proxy.host) && proxy.port > 0) {
                socket = new Socket(proxy.host, proxy.port);
                if(!sendHTTPConnect(socket, name, port, proxy.getBasicAuthHeaderValue()) ) {
                    return false;
                }
            } else {
                socket = new Socket(name, port);
            }
            // Set after connecting, so it bounds the reply read, not the connect.
            socket.setSoTimeout(TIMEOUT);
            Request.generateAndSend(0x300, Collections.<Integer>emptySet(), socket);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            byte[] buffer = new byte[8];
            int len = in.read(buffer);
            return len == 7 && buffer[0] == SSLRecord.ALERT;
        } catch (IOException io) {
            // FALLTHROUGH
        } catch (Exception ignored) {
            // FALLTHROUGH
        } finally {
            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {}
            }
        }
        return false;
    }

    private void supportedSuites(String name, int port, int version) {
        // cipher suite detection is not implemented
    }

    /**
     * The header says whether a proxy tunnel was used and adds a note when an NTLM domain is
     * configured. The body follows the fields set by the constructor.
     */
    public void report(StringBuilder buffer) {
        if(proxy == null || StringUtils.isBlankOrNull(proxy.host) || proxy.port <= 0) {
            buffer.append("\n\n" + GHMessages.AnalyzeEndpoint_Diagnostics + "\n");
        } else {
            buffer.append("\n\n"+GHMessages.AnalyzeEndpoint_DiagnosticsViaProxy+"\n");
            buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_connectionTunnelled, proxy.host, proxy.port+"")+"\n");
            if(!StringUtils.isBlankOrNull(proxy.ntlmDomain)) {
                buffer.append(GHMessages.AnalyzeEndpoint_ntlmNotSupported + "\n");
            }
        }
        // With no accepted versions, the peer-SSL case prints nothing more after the header;
        // otherwise the no-SSL message ends the report.
        if(protocols.size() == 0) {
            if( isPeerUsingSSLAndWeAreNot ) {
                return;
            }
            // no SSL mode supported by peer
            buffer.append(GHMessages.AnalyzeEndpoint_NoSSL);
            return;
        }
        if(isPeerUsingSSLAndWeAreNot) {
            buffer.append(GHMessages.AnalyzeEndpoint_PeerConfiguredAndWeAreNot+"\n");
        }
        if(ctx != null && !isPeerUsingSSLAndWeAreNot) {
            buffer.append(MessageFormat.format(
                GHMessages.AnalyzeEndpoint_ClientConfigured+"\n", ctx.getProtocol()));
        }
        // Builds a comma list ending in a newline, e.g. "TLSv1.2, TLSv1.0\n".
        String serverProtocols = "";
        for(Iterator<Integer> it = protocols.iterator(); it.hasNext();) {
            serverProtocols += versionString(it.next().intValue());
            serverProtocols += it.hasNext() ? ", " : "\n";
        }
        buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_ServerProtocols, serverProtocols));
        if( !isPeerUsingSSLAndWeAreNot ) {
            buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_CommunicateUsing+"\n", versionString(useVersion)));
        }

        // Also reached when the handshake at the chosen version returned nothing.
        if(certificates == null || certificates.length <= 0) {
            buffer.append(GHMessages.AnalyzeEndpoint_NoCertificate+"\n");
            return;
        }
        buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_ServerPresented+"\n", certificates[0].getSubjectDN()));
        // When the peer uses SSL but we don't, only the subject is shown.
        if(isPeerUsingSSLAndWeAreNot) {
            return;
        }
        // Prints the issuer of every certificate except the last one, one line per link in the
        // chain.
        for(int i = 0; i < certificates.length - 1; ++i) {
            Principal issuer = certificates[i].getIssuerDN();
            if(issuer != null) {
                buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_IssuedBy+"\n", certificates[i].getIssuerDN()));
            }
        }
        // Only the leaf certificate's dates are checked; the exception message explains an expired
        // or not-yet-valid certificate.
        try {
            certificates[0].checkValidity();
            buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_DateRangeValid+"\n", certificates[0].getNotBefore(), certificates[0].getNotAfter()));
        } catch(Exception e) {
            buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_DateRangeError+"\n", e.getLocalizedMessage()));
        }

        // Null when looking up the trust store threw, in which case the trust checks are left out.
        if(trustManager != null) {
            if(trustAll) {
                buffer.append(GHMessages.AnalyzeEndpoint_trustAllEnabled);
            } else {
                try {
                    trustManager.checkTrusted(certificates);
                    buffer.append(GHMessages.AnalyzeEndpoint_ChainValid+"\n");
                } catch(Exception e) {
                    buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_ChainError+"\n", e.getLocalizedMessage()));
                    // fall through and test hostname too
                }
                try {
                    trustManager.checkCN(certificates[0]);
                    buffer.append(GHMessages.AnalyzeEndpoint_PeerMatches+"\n");
                } catch(Exception e) {
                    // get alternative name -- if exists, check
                    // 2.5.29.17
                    Collection<List<?>> san = null;
                    // getSubjectAlternativeNames returns null when the extension is absent, which
                    // leads to the CN error branch below.
                    try {
                        san = certificates[0].getSubjectAlternativeNames();
                    } catch(Exception e1) {
                        // treated as no alternative names
                    }
                    if(san != null) {
                        buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_PeerCNWarning+"\n", e.getLocalizedMessage()));
                        try {
                            trustManager.checkAlternativeNames(san);
                            buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_PeerSANMatches, san.size())+"\n");
                        } catch(Exception e2) {
                            buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_PeerSANError+"\n", e2.getLocalizedMessage()));
                        }
                    } else {
                        buffer.append(MessageFormat.format(GHMessages.AnalyzeEndpoint_PeerCNError+"\n", e.getLocalizedMessage()));
                    }
                }
            }
        }
        if(isMutualAuth) {
            buffer.append(GHMessages.AnalyzeEndpoint_MutualRequested);
        }
    }

    /**
     * Writes a CONNECT request in ASCII with Host and an optional Proxy-Authorization header, and
     * returns true only for a 2xx reply. Parse and I/O errors give false. The socket is left open
     * for the caller.
     */
    static boolean sendHTTPConnect(Socket socket, String host, int port, String authorization) {
        boolean isOK = false;
        StringBuilder message = new StringBuilder();
        message.append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1 \r\n");
        message.append("Host: ").append(host).append(":").append(port).append("\r\n");
        if( !StringUtils.isBlankOrNull(authorization) ) {
            message.append("Proxy-Authorization: ").append(authorization).append("\r\n");
        }
        message.append("\r\n");
        try {
            socket.getOutputStream().write(message.toString().getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
            // Read status line, ensure we get a 2xx status
            socket.setSoTimeout(TIMEOUT);
            // The head is read byte by byte up to the blank line, so nothing past it is consumed
            // and the socket stays open for the probe.
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            int c;
            // Stops at a CRLF or bare-LF blank line, or at end of stream.
            while(head.indexOf("\r\n\r\n") < 0 && head.indexOf("\n\n") < 0 && (c = in.read()) >= 0) {
                head.append((char)c);
            }
            // Keeps only the status line, e.g. "HTTP/1.1 200 Connection established", whose code
            // 200 passes the range check below.
            String line = head.toString().split("\r?\n", 2)[0];
            try {
                CharArrayBuffer statusLineBuffer = new CharArrayBuffer(line.length());
                statusLineBuffer.append(line);
                StatusLine status = new BasicLineParser().parseStatusLine(statusLineBuffer);
                isOK = status.getStatusCode() >= 200 && status.getStatusCode() < 300;
            } catch(Exception e) {}
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return isOK;
    }

}
