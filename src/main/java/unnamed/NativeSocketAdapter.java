package unnamed;

import android.annotation.SuppressLint;
import android.net.ssl.SSLSockets;
import android.os.Build;

import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Configures the platform's own TLS sockets through the public Android API (SDK 29 on): session
 * tickets, and ALPN through the socket parameters. kind 1 is the adapter preferred from SDK 37 on
 * and works the same way.
 */
@SuppressLint("NewApi")
public final class NativeSocketAdapter implements TlsSocketAdapter {
    public final int kind;

    public NativeSocketAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean isSupported(SSLSocket sslSocket) {
        return SSLSockets.isSupportedSocket(sslSocket);
    }

    @Override
    public String selectProtocol(SSLSocket sslSocket) {
        // An empty protocol means none was negotiated.
        String protocol = sslSocket.getApplicationProtocol();
        return protocol == null || protocol.isEmpty() ? null : protocol;
    }

    @Override
    public void configureSocket(SSLSocket sslSocket, String hostname, List protocols, ByteString packedProtocols) {
        SSLSockets.setUseSessionTickets(sslSocket, true);
        SSLParameters parameters = sslSocket.getSSLParameters();
        parameters.setApplicationProtocols((String[]) protocols.stream().map(String::valueOf).toArray(String[]::new));
        sslSocket.setSSLParameters(parameters);
    }

    @Override
    public boolean supportsAlpn() {
        return Build.VERSION.SDK_INT >= 29;
    }
}
