/*
 * Adapts TLS sockets to the Conscrypt library. A one-time static probe decides whether ALPN is
 * offered at all. The per-socket methods act only when the socket is a Conscrypt socket, and
 * otherwise do nothing or return null.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.conscrypt.Conscrypt;

public final class ConscryptPlatform
implements TlsSocketAdapter {
    public static final ConscryptProviderFactory factory = new ConscryptProviderFactory();
    public static final boolean available;

    static {
        boolean found = false;
        try {
            // Loading with initialize set to false only checks that the class exists; if the
            // library is absent, the errors below are swallowed and available stays false.
            Class.forName("org.conscrypt.Conscrypt$Version", false, PlatformProbe.class.getClassLoader());
            if (Conscrypt.isAvailable() && PlatformProbe.isPresent()) {
                found = true;
            }
        }
        catch (NoClassDefFoundError | ClassNotFoundException exception) {
        }
        available = found;
    }

    @Override
    public final boolean isSupported(SSLSocket sSLSocket) {
        return Conscrypt.isConscrypt(sSLSocket);
    }

    @Override
    public final String selectProtocol(SSLSocket sSLSocket) {
        if (this.isSupported(sSLSocket)) {
            return Conscrypt.getApplicationProtocol(sSLSocket);
        }
        return null;
    }

    @Override
    public final void configureSocket(SSLSocket sSLSocket, String hostname, List list, ByteString byteString) {
        // Calling getClass throws NullPointerException for a null protocol list before any socket
        // is touched.
        list.getClass();
        if (this.isSupported(sSLSocket)) {
            Conscrypt.setUseSessionTickets(sSLSocket, true);
            Object bootstrap = AppBootstrap.defaultInstance;
            // Each protocol element is turned into its string form, and the whole list is offered
            // for ALPN in the given order.
            Conscrypt.setApplicationProtocols(sSLSocket, (String[]) list.stream().map(String::valueOf).toArray(String[]::new));
        }
    }

    @Override
    public final boolean supportsAlpn() {
        return available;
    }
}
