/*
 * Shared stateless StatusSource that always reports not ready and discards every reported event.
 */
package unnamed;

import java.io.Serializable;

public final class NoopLogger implements StatusSource, Serializable {
    public static final NoopLogger INSTANCE = new NoopLogger();

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final void report(String event) {
    }
}
