/*
 * Adapts a JSSE SSLSocketFactory to the Commons HttpClient secure socket factory interface. The
 * SSLContext is not built in the constructor: the first createSocket call asks the supplied
 * factory for it and keeps it, so later calls reuse that context. Every createSocket overload
 * delegates to the context's socket factory and casts the result to SSLSocket.
 */
package com.talnoro.ssl;

import com.talnoro.lang.Factory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * <p>
 * SSLProtocolSocketFactory can be used to create {@link SSLSocket}s.
 * For your convenience SSLProtocolSocketFactory implements the SecureProtocolSocketFactory interface.
 * </p>
 */
public class SSLProtocolSocketFactory implements SecureProtocolSocketFactory {
    
	/**
	 * Null until first use; set by X_getSocketFactory.
	 */
	private SSLContext sslContext;
	private final Factory<SSLContext> sslContextFactory;
    

    /**
     * Constructor for SSLProtocolSocketFactory.
     * @param sslContextFactory creates the SSL context on first use
     * @see SSLContext
     */
    public SSLProtocolSocketFactory(Factory<SSLContext> sslContextFactory) {
        super();
        this.sslContextFactory = sslContextFactory;        
    }

    /**
     * params is only checked for null; its settings, such as timeouts, are not applied, and the
     * call goes to the four-argument overload.
     */
    public Socket createSocket(
        final String host,
        final int port,
        final InetAddress localAddress,             
        final int localPort,
        final HttpConnectionParams params
    ) throws IOException, UnknownHostException, ConnectTimeoutException {
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }                                        
        SSLSocket sslSocket = 
            (SSLSocket)(this.createSocket(
                host, 
                port,
                localAddress,
                localPort
            ));
        return sslSocket;
    }

    public Socket createSocket(
        String host, 
        int port, 
        InetAddress clientHost, 
        int clientPort
    ) throws IOException, UnknownHostException {        
        SSLSocket sslSocket = 
            (SSLSocket) (this.X_getSocketFactory()).createSocket(
            host,
            port, 
            clientHost,
            clientPort);        		
		return sslSocket;
    }
    
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
    	SSLSocket sslSocket =
    		(SSLSocket)(this.X_getSocketFactory()).createSocket(host, port);
    	return sslSocket;
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the SSL
     * socket also closes the underlying one.
     */
    public Socket createSocket(
        Socket socket, 
        String host, 
        int port,
        boolean autoClose
    ) throws IOException, UnknownHostException {         
        SSLSocket sslSocket = 
            (SSLSocket) (this.X_getSocketFactory()).createSocket(
            socket,
            host, 
            port,
            autoClose);        		
		return sslSocket;
    }

    /**
     * Any object whose runtime class is exactly SSLProtocolSocketFactory counts as equal, whatever
     * context factory it holds.
     */
    public boolean equals(Object obj) {
        if ((obj != null) && obj.getClass().equals(SSLProtocolSocketFactory.class)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A class-wide hash keeps all equal instances hashing alike, matching equals.
     */
    public int hashCode() {
        return SSLProtocolSocketFactory.class.hashCode();
    }
    
    /**
     * Once the factory has returned a context, newInstance is not called again.
     */
    private SSLSocketFactory X_getSocketFactory() {
  		if (sslContext == null) {
  			sslContext = sslContextFactory.newInstance();
  		}
    	
    	return sslContext.getSocketFactory();
    }    	

}
