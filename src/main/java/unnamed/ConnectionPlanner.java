package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;

/**
 * Hands out the plans for one call's connection: first the deferred plans (follow-ups and plans
 * put back after a cancel), then one plan per address of the host, in the order DNS gave them.
 */
public final class ConnectionPlanner {
    public final ActiveCall call;
    /** The URL whose scheme, host and port the connection is for. */
    public final BodyListener address;
    public final ArrayDeque<Call> deferredPlans = new ArrayDeque<>();
    /** The host's addresses, looked up when the first address plan is made. */
    public List routes;
    public int nextRoute;

    public ConnectionPlanner(ActiveCall call, BodyListener address) {
        this.call = call;
        this.address = address;
    }

    /** True while a plan is left; the failed connection, if any, plays no part here. */
    public final synchronized boolean hasNextPlan(Response failedConnection) {
        return !deferredPlans.isEmpty() || routes == null || nextRoute < routes.size();
    }

    public final synchronized Call nextPlan() throws IOException {
        if (call.canceled) {
            throw new IOException("Canceled");
        }
        Call deferred = deferredPlans.pollFirst();
        if (deferred != null) {
            return deferred;
        }
        if (routes == null) {
            // A failed lookup leaves no address to try.
            routes = Collections.emptyList();
            routes = call.client.dns.lookup(address.host);
        }
        if (nextRoute >= routes.size()) {
            throw new IOException("No route to " + address.host + " left");
        }
        return new ConnectPlan(this, (InetAddress) routes.get(nextRoute++));
    }
}
