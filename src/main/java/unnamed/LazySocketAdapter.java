/*
 * Wraps a socket adapter that is built lazily. isSupported only asks the factory whether a socket
 * matches. The first matching socket passed to selectProtocol or configureSocket makes the factory
 * build the delegate, which is then cached and used for every later socket. Until that happens,
 * selectProtocol returns null and configureSocket does nothing.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Adapter for the sockets of one TLS provider that may be missing: the real adapter is made by
 * the factory from the first socket it recognises.
 */
public final class LazySocketAdapter implements TlsSocketAdapter {
    public final SocketAdapterFactory factory;
    /**
     * Stays null until a matching socket is seen, and is written only inside delegateFor.
     */
    public TlsSocketAdapter delegate;

    public LazySocketAdapter(SocketAdapterFactory factory) {
        this.factory = factory;
    }

    /**
     * Synchronized, so concurrent first calls build at most one delegate.
     */
    public final synchronized TlsSocketAdapter delegateFor(SSLSocket sslSocket) {
        if (delegate == null && factory.matchesSocket(sslSocket)) {
            delegate = factory.buildSocketAdapter(sslSocket);
        }
        return delegate;
    }

    @Override
    public boolean isSupported(SSLSocket sslSocket) {
        return factory.matchesSocket(sslSocket);
    }

    @Override
    public String selectProtocol(SSLSocket sslSocket) throws NoSuchMethodException {
        TlsSocketAdapter adapter = delegateFor(sslSocket);
        // Gives null for a socket that arrives before any socket has matched.
        return adapter == null ? null : adapter.selectProtocol(sslSocket);
    }

    @Override
    public void configureSocket(SSLSocket sslSocket, String hostname, List protocols, ByteString packedProtocols)
            throws java.io.EOFException, NoSuchMethodException {
        TlsSocketAdapter adapter = delegateFor(sslSocket);
        if (adapter != null) {
            adapter.configureSocket(sslSocket, hostname, protocols, packedProtocols);
        }
    }

    @Override
    public boolean supportsAlpn() {
        return true;
    }
}
