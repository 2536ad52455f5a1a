/*
 * Wraps a Transformer so a failure is forwarded to it at most once, however many times or threads
 * call onFailure.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class OnceCancelHandler extends JobTask {
    // Guards the handler so it runs at most once
    public static final AtomicIntegerFieldUpdater INVOKED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(OnceCancelHandler.class, "_invoked$volatile");
    private volatile int _invoked$volatile;
    public final Transformer handler;

    public OnceCancelHandler(Transformer handler) {
        this.handler = handler;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final void onFailure(Throwable cause) {
        // compareAndSet from 0 to 1 succeeds for exactly one caller; every later call sees 1 and
        // skips the handler.
        if (INVOKED_UPDATER.compareAndSet(this, 0, 1)) {
            this.handler.apply(cause);
        }
    }
}
