/*
 * Pairs a canonical hostname with one resolved `InetAddress`. It refuses null arguments and
 * hostnames that `AddressUtil.canonicalize` rejects, and compares, hashes and prints using both
 * parts.
 */
package unnamed;

import java.net.InetAddress;

public final class HostAddress {
    public final InetAddress address;
    public final String host;

    public HostAddress(String hostname, InetAddress inetAddress) {
        // `getClass()` throws `NullPointerException` for either null argument before anything is
        // stored.
        hostname.getClass();
        inetAddress.getClass();
        this.address = inetAddress;
        String canonicalHost = AddressUtil.canonicalize(hostname);
        // A null from `canonicalize` means the name cannot be used, and construction does not
        // complete.
        if (canonicalHost == null) {
            RequestHandler2.failIllegalArgument("unexpected hostname: ".concat(hostname));
            throw null;
        }
        this.host = canonicalHost;
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof HostAddress) {
            HostAddress hostAddress = (HostAddress) other;
            if (Preconditions.areEqual(hostAddress.host, this.host) && Preconditions.areEqual(hostAddress.address, this.address)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 31 times the host hash plus the address hash, matching `equals`, which needs both to
        // agree.
        int hostHash = this.host.hashCode() * 31;
        return this.address.hashCode() + hostHash;
    }

    @Override
    public final String toString() {
        // Prints the canonical host, a slash, then the numeric address text.
        return this.host + "/" + this.address.getHostAddress();
    }
}
