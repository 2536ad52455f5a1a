/*
 * A Metric whose computeValue resolves the host name with the resolver. Whether the lookup
 * succeeds or throws UnknownHostException, it then tries to move the shared state from a
 * BaseListener to OptionPair.second. Whenever it returns, the result is -1; other exceptions from
 * lookup propagate.
 */
package unnamed;

import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReference;

public final class DnsLookupTask extends Metric {
    public final DnsResolver resolver;
    public final HostEntry host;
    public final AtomicReference<OptionSelector> state;

    public DnsLookupTask(Owner owner, DnsResolver resolver, HostEntry host) {
        super(AppUtil.appendTwoStrings(new StringBuilder(), host.hostName, " dns"), false);
        this.resolver = resolver;
        this.host = host;
        this.state = new AtomicReference<>(OptionPair.first); // idle
    }

    @Override
    public final long computeValue() {
        OptionPair stateFresh = OptionPair.second; // claimed
        AtomicReference<OptionSelector> state = this.state;
        HostEntry host = this.host;

        try {
            resolver.lookup(host.hostName);
            // Switch to CLAIMED only while the current state is a BaseListener.
            while (true) {
                // Any state that is not a BaseListener, including the initial OptionPair.first, is
                // left alone.
                OptionSelector value = state.get();
                if (!(value instanceof BaseListener)) {
                    return -1L;
                }
                do {
                    if (state.compareAndSet(value, stateFresh)) {
                        return -1L;
                    }
                } while (state.get() == value);
            }
        } catch (UnknownHostException exception) {
            while (true) {
                OptionSelector value = state.get();
                if (!(value instanceof BaseListener)) {
                    return -1L;
                }
                do {
                    if (state.compareAndSet(value, stateFresh)) {
                        return -1L;
                    }
                } while (state.get() == value);
            }
        }
    }
}
