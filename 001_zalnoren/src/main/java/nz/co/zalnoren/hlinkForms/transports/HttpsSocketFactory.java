/*
 * Builds TLS sockets for a commons-httpclient connection from one key store and one trust store.
 * The constructor turns the stores into a single SSLContext and keeps its socket factory. Every
 * createSocket variant passes its socket through secure. That method turns on HTTPS endpoint
 * identification when verifyHostname is set, and it replaces the enabled cipher suites when a list
 * was given. protocol wraps this object in an https Protocol on port 443 so that a client's host
 * configuration uses it, and load reads a store from a file for the caller.
 */
package nz.co.zalnoren.hlinkForms.transports;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets for one HTTP client: its own key material and trust, the host name checked against
 * the server certificate when asked, and only the given cipher suites when a set is given.
 */
public class HttpsSocketFactory implements SecureProtocolSocketFactory
{
    /**
     * Built once from the SSLContext, so every socket this object creates shares the same key and
     * trust managers.
     */
    private final SSLSocketFactory factory;
    private final boolean verifyHostname;
    /**
     * When null, secure leaves the suites that the context enables by default.
     */
    private final String[] cipherSuites;

    public HttpsSocketFactory(final KeyStore keyStore, final String keyPass, final KeyStore trustStore,
        final boolean verifyHostname, final String[] cipherSuites) throws GeneralSecurityException
    {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A null key password becomes an empty char array, because KeyManagerFactory.init takes a
        // char array.
        keys.init(keyStore, keyPass == null ? new char[0] : keyPass.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null trust store makes the factory fall back to the JVM's default trust material.
        trust.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // The null third argument lets the context pick its default source of randomness.
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        this.factory = context.getSocketFactory();
        this.verifyHostname = verifyHostname;
        this.cipherSuites = cipherSuites;
    }

    /**
     * The https protocol of these sockets, for a client's host configuration.
     */
    public Protocol protocol()
    {
        // The cast selects Protocol's ProtocolSocketFactory constructor, although the object is
        // still a SecureProtocolSocketFactory.
        return new Protocol("https", (ProtocolSocketFactory) this, 443);
    }

    public static KeyStore load(final String file, final String type, final String pass)
        throws GeneralSecurityException, IOException
    {
        // With no type given, the store is read as JKS.
        KeyStore store = KeyStore.getInstance(type == null ? "JKS" : type);
        try (InputStream in = new FileInputStream(file))
        {
            // A null password loads the store without checking its integrity.
            store.load(in, pass == null ? null : pass.toCharArray());
        }
        return store;
    }

    private Socket secure(final Socket socket)
    {
        // The cast holds because every socket passed in comes from the SSLSocketFactory kept in
        // factory.
        SSLSocket ssl = (SSLSocket) socket;
        SSLParameters parameters = ssl.getSSLParameters();
        if (verifyHostname)
        {
            // With the HTTPS algorithm set, the handshake checks the server certificate against
            // the host name given to createSocket.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
        }
        if (cipherSuites != null)
        {
            parameters.setCipherSuites(cipherSuites);
        }
        // getSSLParameters returns a copy, so the changes take effect only when they are set back
        // on the socket.
        ssl.setSSLParameters(parameters);
        return ssl;
    }

    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
        throws IOException
    {
        return secure(factory.createSocket(socket, host, port, autoClose));
    }

    public Socket createSocket(final String host, final int port, final InetAddress localAddress,
        final int localPort, final HttpConnectionParams params) throws IOException
    {
        // A plain socket is bound and connected first so that the connection timeout from params
        // applies, where 0 means wait without limit. createSocket then layers TLS over it with
        // autoClose true, so closing the TLS socket also closes this one.
        Socket socket = new Socket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        return createSocket(socket, host, port, true);
    }

    public Socket createSocket(final String host, final int port, final InetAddress localAddress,
        final int localPort) throws IOException
    {
        // This variant and the next connect through the SSL factory directly, so no connection
        // timeout applies.
        return secure(factory.createSocket(host, port, localAddress, localPort));
    }

    public Socket createSocket(final String host, final int port) throws IOException
    {
        return secure(factory.createSocket(host, port));
    }
}
