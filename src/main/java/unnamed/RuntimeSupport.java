package unnamed;

import java.util.Arrays;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * Support calls of the coroutine machinery.
 */
public final class RuntimeSupport {
    private RuntimeSupport() {
    }

    /**
     * Drops the stack frames up to and including the last one of classNameToDrop, so the trace
     * starts at the caller of that class.
     */
    public static <T extends Throwable> T sanitizeStackTrace(T throwable, String classNameToDrop) {
        StackTraceElement[] stack = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < stack.length; i++) {
            if (classNameToDrop.equals(stack[i].getClassName())) {
                last = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(stack, last + 1, stack.length));
        return throwable;
    }

    /** The delay support of context's dispatcher, or the default one. */
    public static Delayer getDelay(CoroutineContext context) {
        CoroutineContextElement dispatcher = context.get(ByteStrings.dispatcherKey);
        return dispatcher instanceof Delayer ? (Delayer) dispatcher : DefaultDelayer.INSTANCE;
    }

    /**
     * Runs block on this thread with coroutine as its completion and completes coroutine with the
     * result. Returns COROUTINE_SUSPENDED when the block suspended or the coroutine waits for its
     * children. A failure is rethrown; without alwaysRethrow, the coroutine's own timeout is not
     * rethrown and the block's result is returned instead.
     */
    public static Object startUndispatched(AbstractCoroutine coroutine, boolean alwaysRethrow, Object receiver, BiCallback block) {
        Object result;
        try {
            result = block.apply(receiver, coroutine);
        } catch (Throwable e) {
            result = new CompletedExceptionally(e, false);
        }
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return result;
        }
        Object state = coroutine.tryResume(result);
        if (state == ContinuationHelpers.COMPLETING_WAITING_CHILDREN) {
            return CoroutineSingletons.COROUTINE_SUSPENDED;
        }
        if (state instanceof CompletedExceptionally) {
            Throwable cause = ((CompletedExceptionally) state).exception;
            boolean ownTimeout = cause instanceof CopyableCancellationException && ((CopyableCancellationException) cause).context == coroutine;
            if (alwaysRethrow || !ownTimeout) {
                throw RuntimeSupport.<RuntimeException>sneakyThrow(cause);
            }
            if (result instanceof CompletedExceptionally) {
                throw RuntimeSupport.<RuntimeException>sneakyThrow(((CompletedExceptionally) result).exception);
            }
            return result;
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
