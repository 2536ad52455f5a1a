/*
 * Completes a suspended call exactly once by racing on an atomic decision flag: 0 means no
 * decision yet, 2 means the result arrived first, and 1 leads to resuming the delegate through its
 * interceptor. finish simply forwards to completeWith, and the static updater gives every thread
 * one shared view of the flag.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class CancellableContinuationImpl
extends DelegateNode {
    // Looked up by name through the field updater below.
    private volatile int _decision$volatile;
    public static final AtomicIntegerFieldUpdater DECISION_UPDATER;

    @Override
    public final void completeWith(Object object) {
        AtomicIntegerFieldUpdater updater;
        // If the flag is still 0, the compare-and-set to 2 records that the result came first and
        // the method returns without resuming; a failed compare-and-set means another thread
        // changed the flag, so the loop reads it again.
        do {
            updater = DECISION_UPDATER;
            int decision = updater.get(this);
            if (decision != 0) {
                // Value 1 means the other side decided first, so the result is unwrapped and
                // resumed on the intercepted delegate here; any other nonzero value is a second
                // completion.
                if (decision == 1) {
                    TranslationRouteUtils.resumeCancellable(TranslationRouteUtils.interceptFrame(this.delegate), Preconditions.recoverResult(object));
                    return;
                }
                RequestHandler2.failIllegalState("Already resumed");
                return;
            }
        } while (!updater.compareAndSet(this, 0, 2));
    }

    @Override
    public final void finish(Object object) {
        this.completeWith(object);
    }

    public CancellableContinuationImpl(CoroutineContext coroutineContext, AbstractChildJob abstractChildJob) {
        super(coroutineContext, abstractChildJob);
    }

    static {
        DECISION_UPDATER = AtomicIntegerFieldUpdater.newUpdater(CancellableContinuationImpl.class, "_decision$volatile");
    }
}
