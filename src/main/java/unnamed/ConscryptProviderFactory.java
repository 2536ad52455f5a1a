/*
 * Adapter factory for Conscrypt sockets. matchesSocket defers to Conscrypt only when
 * ConscryptPlatform reports it available, and buildSocketAdapter returns a fresh
 * ConscryptPlatform.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

// Conscrypt TLS 套接字适配器工厂：仅在 Conscrypt 可用且套接字为 Conscrypt 实现时匹配。
public final class ConscryptProviderFactory implements SocketAdapterFactory {
    @Override
    public final boolean matchesSocket(SSLSocket socket) {
        // The availability flag is checked before any call into Conscrypt.
        if (ConscryptPlatform.available) {
            return Conscrypt.isConscrypt(socket);
        }
        return false;
    }

    @Override
    public final TlsSocketAdapter buildSocketAdapter(SSLSocket socket) {
        // The socket argument is ignored, and each call returns a new adapter.
        return new ConscryptPlatform();
    }
}
