/*
 * Immutable record of a finished continuation with five fields: result, cancel handler,
 * cancellation callback, idempotent resume token and cancel cause. Value-style `equals`,
 * `hashCode` and `toString` cover all five fields in the same order.
 */
package unnamed;

public final class CompletedContinuation {
    public final Throwable cancelCause;
    public final CancelHandlerHolder cancelHandler;
    public final Object idempotentResume;
    public final DispatchCallback onCancellation;
    public final Object result;

    public CompletedContinuation(Object result, CancelHandlerHolder cancelHandlerHolder, DispatchCallback dispatchCallback, Throwable cause, int mask) {
        // The mask bits clear fields instead of keeping them: 2 drops the handler, 4 drops the
        // callback and 16 drops the cause, and the resume token is always null on this path. For
        // example, mask 6 keeps only the result and the cause.
        this(result, (mask & 2) != 0 ? null : cancelHandlerHolder, (mask & 4) != 0 ? null : dispatchCallback, null, (mask & 16) != 0 ? null : cause);
    }

    /**
     * In `copy`, mask bits mean "keep the original": bit 2 keeps the old handler and bit 16 keeps
     * the old cause, otherwise the passed values are used. The result, callback and resume token
     * are always carried over. For example, mask 18 yields a copy equal to the source.
     */
    public static CompletedContinuation copy(CompletedContinuation completedContinuation, CancelHandlerHolder cancelHandlerHolder, Throwable cause, int mask) {
        Object result = completedContinuation.result;
        if ((mask & 2) != 0) {
            cancelHandlerHolder = completedContinuation.cancelHandler;
        }
        CancelHandlerHolder cancelHandlerHolder2 = cancelHandlerHolder;
        DispatchCallback dispatchCallback = completedContinuation.onCancellation;
        Object idempotentResume = completedContinuation.idempotentResume;
        if ((mask & 16) != 0) {
            cause = completedContinuation.cancelCause;
        }
        return new CompletedContinuation(result, cancelHandlerHolder2, dispatchCallback, idempotentResume, cause);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CompletedContinuation)) {
            return false;
        }
        CompletedContinuation completedContinuation = (CompletedContinuation) other;
        if (!Preconditions.areEqual(this.result, completedContinuation.result) || !Preconditions.areEqual(this.cancelHandler, completedContinuation.cancelHandler) || !Preconditions.areEqual(this.onCancellation, completedContinuation.onCancellation) || !Preconditions.areEqual(this.idempotentResume, completedContinuation.idempotentResume) || !Preconditions.areEqual(this.cancelCause, completedContinuation.cancelCause)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object result = this.result;
        CancelHandlerHolder cancelHandlerHolder = this.cancelHandler;
        // Each step multiplies the running hash by 31 and adds the next field's hash, counting
        // null as 0. The order is result, handler, callback, resume token, then cause.
        int hashCode = ((result == null ? 0 : result.hashCode()) * 31) + (cancelHandlerHolder == null ? 0 : cancelHandlerHolder.hashCode());
        DispatchCallback dispatchCallback = this.onCancellation;
        Object idempotentResume = this.idempotentResume;
        Throwable cause = this.cancelCause;
        return (((((hashCode * 31) + (dispatchCallback == null ? 0 : dispatchCallback.hashCode())) * 31) + (idempotentResume == null ? 0 : idempotentResume.hashCode())) * 31) + (cause != null ? cause.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ")";
    }

    public CompletedContinuation(Object result, CancelHandlerHolder cancelHandlerHolder, DispatchCallback dispatchCallback, Object idempotentResume, Throwable cause) {
        this.result = result;
        this.cancelHandler = cancelHandlerHolder;
        this.onCancellation = dispatchCallback;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cause;
    }
}
