/*
 * Adapts TLS sockets from a provider package whose classes can only be reached by reflection. The
 * factory claims a socket when its class name lies in the package, then climbs the class hierarchy
 * to OpenSSLSocketImpl and builds a ReflectiveAdapter around that class. The adapter looks up four
 * methods once and calls them on each socket that is an instance of that class: it turns on
 * session tickets, sets the host name and ALPN list, and reads back the chosen protocol. Lookup
 * and call failures surface as AssertionError.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * TLS sockets of the Conscrypt copy that Google Play services installs as a provider. Its socket
 * class is only reachable by reflection.
 */
public final class StandardSocketAdapters {
    public static final SocketAdapterFactory factory = new PackageFactory("com.google.android.gms.org.conscrypt");

    private StandardSocketAdapters() {
    }

    /** Recognises sockets by the package of their class. */
    public static final class PackageFactory implements SocketAdapterFactory {
        public final String packageName;

        public PackageFactory(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public boolean matchesSocket(SSLSocket socket) {
            // The dot appended to the package name keeps a package that merely begins with the
            // same characters, such as one ending in conscryptx, from matching.
            return socket.getClass().getName().startsWith(packageName + ".");
        }

        @Override
        public TlsSocketAdapter buildSocketAdapter(SSLSocket socket) {
            // The methods are declared on the provider's OpenSSLSocketImpl, a superclass.
            Class<?> type = socket.getClass();
            // Stops at the first class with that simple name in any package; passing Object leaves
            // type null, which means the socket has no such superclass.
            while (type != null && !type.getSimpleName().equals("OpenSSLSocketImpl")) {
                type = type.getSuperclass();
            }
            if (type == null) {
                throw new AssertionError("No OpenSSLSocketImpl superclass of socket of type " + socket.getClass());
            }
            try {
                return new ReflectiveAdapter(type);
            } catch (NoSuchMethodException e) {
                // A missing method is rethrown as an unchecked AssertionError, so callers of
                // buildSocketAdapter never handle NoSuchMethodException.
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the provider socket's own session ticket, host name and ALPN methods. */
    public static final class ReflectiveAdapter implements TlsSocketAdapter {
        public final Class<?> socketClass;
        public final Method setUseSessionTickets;
        public final Method setHostname;
        public final Method getAlpnSelectedProtocol;
        public final Method setAlpnProtocols;

        public ReflectiveAdapter(Class<?> socketClass) throws NoSuchMethodException {
            this.socketClass = socketClass;
            // setUseSessionTickets must be declared on this exact class (getDeclaredMethod), while
            // the other three may be public methods inherited from any supertype (getMethod).
            this.setUseSessionTickets = socketClass.getDeclaredMethod("setUseSessionTickets", boolean.class);
            this.setHostname = socketClass.getMethod("setHostname", String.class);
            this.getAlpnSelectedProtocol = socketClass.getMethod("getAlpnSelectedProtocol");
            this.setAlpnProtocols = socketClass.getMethod("setAlpnProtocols", byte[].class);
        }

        @Override
        public boolean isSupported(SSLSocket sslSocket) {
            // Both calling methods check this first, so a socket of any other class is never
            // passed to invoke.
            return socketClass.isInstance(sslSocket);
        }

        @Override
        public String selectProtocol(SSLSocket sslSocket) {
            if (!isSupported(sslSocket)) {
                return null;
            }
            try {
                byte[] protocol = (byte[]) getAlpnSelectedProtocol.invoke(sslSocket);
                // A null result from the provider is passed through as null; otherwise the bytes
                // are decoded as UTF-8, for example into h2.
                return protocol == null ? null : new String(protocol, StandardCharsets.UTF_8);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // InvocationTargetException wraps whatever the provider method threw; it and
                // access failures both become AssertionError.
                throw new AssertionError(e);
            }
        }

        @Override
        public void configureSocket(SSLSocket sslSocket, String hostname, List protocols, ByteString packedProtocols) {
            if (!isSupported(sslSocket)) {
                return;
            }
            try {
                setUseSessionTickets.invoke(sslSocket, true);
                // A null host name leaves the socket's host name as it was; tickets and ALPN are
                // still set.
                if (hostname != null) {
                    setHostname.invoke(sslSocket, hostname);
                }
                setAlpnProtocols.invoke(sslSocket, (Object) packedProtocols.toByteArray());
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean supportsAlpn() {
            // Always true, because the constructor fails unless setAlpnProtocols and
            // getAlpnSelectedProtocol were found.
            return true;
        }
    }
}
