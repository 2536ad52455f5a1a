/*
 * Coordinates one interrupt of the thread that created this object, using an int state changed by
 * compare-and-set. onFailure moves the state from 0 to 2, interrupts that thread, then publishes
 * 3. resume moves the state from 0 to 1 and cancels the handle. If the interrupt has already
 * finished (state 3), resume clears the interrupt flag instead. Whichever call first leaves state
 * 0 decides the outcome, and the other call backs off.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class CancellableSlot extends JobTask {
    // The field is looked up by this exact name.
    public static final AtomicIntegerFieldUpdater STATE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(CancellableSlot.class, "_state$volatile");
    public Cancellable handle;
    /**
     * Captured at construction, so the thread that onFailure interrupts is always the one that
     * built this object.
     */
    public final Thread thread = Thread.currentThread();
    private volatile int _state$volatile;

    public static void illegalState(int i) {
        throw new IllegalStateException(("Illegal state " + i).toString());
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final void onFailure(Throwable th) {
        AtomicIntegerFieldUpdater atomicIntegerFieldUpdater;
        int i;
        do {
            atomicIntegerFieldUpdater = STATE_UPDATER;
            i = atomicIntegerFieldUpdater.get(this);
            // In state 0 the compare-and-set is retried. States 1 to 3 mean resume or an earlier
            // failure has already acted, so the call returns without interrupting.
            if (i == 0) {
                continue;
            } else if (i == 1 || i == 2 || i == 3) {
                return;
            } else {
                // illegalState always throws, so the throw null after it is never reached.
                illegalState(i);
                throw null;
            }
        } while (!atomicIntegerFieldUpdater.compareAndSet(this, i, 2));
        this.thread.interrupt();
        // State 3 is published only after the interrupt has been sent. A resume that sees 2
        // therefore keeps spinning until the interrupt is complete.
        atomicIntegerFieldUpdater.set(this, 3);
    }

    public final void resume() {
        // State 2 matches no branch and so repeats the loop, busy-waiting for onFailure to publish
        // 3.
        while (true) {
            AtomicIntegerFieldUpdater atomicIntegerFieldUpdater = STATE_UPDATER;
            int i = atomicIntegerFieldUpdater.get(this);
            if (i == 0) {
                // When the compare-and-set from 0 to 1 wins, any later onFailure sees 1 and does
                // nothing, so no interrupt can arrive after this point.
                if (atomicIntegerFieldUpdater.compareAndSet(this, i, 1)) {
                    Cancellable cancellable = this.handle;
                    if (cancellable != null) {
                        cancellable.cancel();
                        return;
                    }
                    return;
                }
            } else if (i != 2) {
                if (i == 3) {
                    // Clears the calling thread's interrupt flag, so the interrupt set by
                    // onFailure does not leak to later code on that thread.
                    Thread.interrupted();
                    return;
                } else {
                    illegalState(i);
                    throw null;
                }
            }
        }
    }
}
