package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Final state of a job or continuation that failed. HANDLED reads 1 once the failure was handled.
 */
public class CompletedExceptionally {
    public static final AtomicIntegerFieldUpdater HANDLED = AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally.class, "_handled$volatile");
    private volatile int _handled$volatile;
    public final Throwable exception;

    public CompletedExceptionally(Throwable exception, boolean handled) {
        this.exception = exception;
        this._handled$volatile = handled ? 1 : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + LiveTranslatorUtils.hexIdentity(this) + "[" + this.exception + "]";
    }
}
