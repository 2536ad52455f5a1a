/*
 * A resolver that hands both lookups and lookup tasks to InetAddressDnsResolver.INSTANCE.
 */
package unnamed;

import java.util.List;

public final class SystemDnsResolver implements DnsResolver {
    @Override
    public final List lookup(String str) {
        // A null host name throws a NullPointerException here, before any lookup.
        str.getClass();
        // AppBootstrap.defaultInstance must be set, or this line throws.
        AppBootstrap.defaultInstance.getClass();
        return InetAddressDnsResolver.INSTANCE.lookup(str);
    }

    @Override
    public final DnsLookupTask resolve(HostEntry lookupRequest) {
        AppBootstrap.defaultInstance.getClass();
        // Lookup tasks are created with Owner.SHARED.
        return new DnsLookupTask(Owner.SHARED, InetAddressDnsResolver.INSTANCE, lookupRequest);
    }

    @Override
    public final String toString() {
        return "Dns.SYSTEM";
    }
}
