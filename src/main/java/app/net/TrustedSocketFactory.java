/*
 * Builds one SSLContext in the constructor. A TrustManagerFactory of the default algorithm, given
 * a null KeyStore, yields the platform's trust managers. The first X509TrustManager among them
 * becomes both the stored trustManager and the only manager the context uses. Every
 * SSLSocketFactory method forwards unchanged to that context's factory, so the sockets and cipher
 * suites are exactly the context's own. No key managers are given, so the sockets offer no client
 * certificate.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS socket factory that trusts the platform's certificate authorities, and hands out the trust
 * manager it checks server certificates with, as OkHttp's sslSocketFactory needs both.
 */
public class TrustedSocketFactory extends SSLSocketFactory {

    private final X509TrustManager trustManager;
    private final SSLSocketFactory delegate;

    /**
     * The constructor throws if the default trust algorithm or the "TLS" context is not available.
     */
    public TrustedSocketFactory() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trust store instead of an
        // empty one.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                // Only the first X.509 manager is used. Any later ones are ignored.
                break;
            }
        }
        trustManager = found;
        SSLContext context = SSLContext.getInstance("TLS");
        // If no X.509 manager was found, passing null lets SSLContext fall back to its installed
        // default trust managers. Sockets still work in that case, while getTrustManager returns
        // null.
        context.init(null, found == null ? null : new TrustManager[]{found}, null);
        delegate = context.getSocketFactory();
    }

    /** The trust manager the sockets use, or null when the platform offers no X.509 one. */
    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
