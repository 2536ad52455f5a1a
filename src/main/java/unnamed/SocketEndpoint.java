/*
 * Wraps an InetSocketAddress built from a host name and port, and uses it for equality, hashing
 * and text.
 */
package unnamed;

import java.net.InetSocketAddress;

public final class SocketEndpoint
{
    public final InetSocketAddress address;
    
    /**
     * Note the port-first parameter order. InetSocketAddress tries to resolve the host name here,
     * so construction can block on a DNS lookup.
     */
    public SocketEndpoint(final int port, final String hostname) {
        this.address = new InetSocketAddress(hostname, port);
    }
    
    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        final Class<?> class1 = (o != null) ? o.getClass() : null;
        // An exact class match is required, so null or any other type yields false.
        if (!SocketEndpoint.class.equals(class1)) {
            return false;
        }
        return Preconditions.areEqual(this.address, ((SocketEndpoint)o).address);
    }
    
    @Override
    public final int hashCode() {
        return this.address.hashCode();
    }
    
    @Override
    public final String toString() {
        return this.address.toString();
    }
}
