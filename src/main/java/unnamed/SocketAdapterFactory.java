package unnamed;

import javax.net.ssl.SSLSocket;

/**
 * Makes the TLS socket adapter for the sockets of one TLS provider.
 */
public interface SocketAdapterFactory {
    boolean matchesSocket(SSLSocket socket);

    TlsSocketAdapter buildSocketAdapter(SSLSocket socket);
}
