package unnamed;

import java.net.UnknownHostException;
import java.util.List;

/**
 * Looks up the IP addresses of a host name.
 */
public interface DnsResolver {
    /** Asks the system resolver. */
    SystemDnsResolver DEFAULT = new SystemDnsResolver();

    /** The host's addresses, in the order to try them. */
    List lookup(String hostname) throws UnknownHostException;

    /** A task that looks the host up in the background. */
    default DnsLookupTask resolve(HostEntry request) {
        return new DnsLookupTask(Owner.SHARED, this, request);
    }
}
