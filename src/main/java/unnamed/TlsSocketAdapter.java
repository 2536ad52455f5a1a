/*
 * Handles TLS on SSLSocket for one platform: whether a socket is supported, choosing a protocol
 * string, configuring a socket, and reporting ALPN support.
 */
package unnamed;

import java.io.EOFException;
import java.util.List;

import javax.net.ssl.SSLSocket;

public interface TlsSocketAdapter {
    boolean isSupported(SSLSocket sslSocket);

    String selectProtocol(SSLSocket sslSocket) throws NoSuchMethodException;

    void configureSocket(SSLSocket sslSocket, String str, List list, ByteString packedProtocols) throws EOFException, NoSuchMethodException;

    boolean supportsAlpn();
}
