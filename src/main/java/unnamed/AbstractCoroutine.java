/*
 * Runs a coroutine that is also its own job. The constructor can link it to the parent job in the
 * given context and then adds itself to that context. runCoroutine starts a block in one of four
 * modes, chosen by the mode's ordinal. Results and thrown errors come back through accept, which
 * passes them to tryResume and then completeWith. The final state reaches onResult, which calls
 * onCompleted or onCancelled, the two hooks subclasses override.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class AbstractCoroutine extends BaseJob implements Resumable, SessionProvider {
    public final CoroutineContext context;

    public AbstractCoroutine(CoroutineContext coroutinecontext, boolean attachParent, boolean active) {
        super(active);
        if (attachParent) {
            // The parent is looked up under the job key before this job is added to the context,
            // so the lookup finds the enclosing job and not this one.
            initParentJob((TaskHandle) coroutinecontext.get(ByteStrings.JOB_KEY));
        }
        // Adding this object to the context makes code running inside see this coroutine as its
        // job; getContext and getSession both return this combined context.
        this.context = coroutinecontext.plus(this);
    }

    @Override
    public final String cancellationMessage() {
        return getClass().getSimpleName().concat(" was cancelled");
    }

    @Override
    public final void registerHandle(AppException appexception) {
        TranslationRouteUtils.reportException(this.context, appexception);
    }

    public void onCompleted(Object obj) {
    }

    public void onCancelled(Throwable th, boolean handled) {
    }

    @Override
    public final void onResult(Object obj) {
        if (!(obj instanceof CompletedExceptionally)) {
            onCompleted(obj);
        } else {
            CompletedExceptionally completedexceptionally = (CompletedExceptionally) obj;
            // The exception is passed on together with whether the HANDLED field of the state
            // reads 1.
            onCancelled(completedexceptionally.exception, CompletedExceptionally.HANDLED.get(completedexceptionally) == 1);
        }
    }

    @Override
    public final CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public final void accept(Object obj) {
        // A failure result yields its throwable, which is wrapped as a not-yet-handled
        // CompletedExceptionally; any other value goes to tryResume as the plain result.
        Throwable exception = ErrorResult.extractThrowable(obj);
        Object state = tryResume(exception != null ? new CompletedExceptionally(exception, false) : obj);
        // When tryResume reports that children are still running, completeWith is skipped here.
        if (state == ContinuationHelpers.COMPLETING_WAITING_CHILDREN) {
            return;
        }
        completeWith(state);
    }

    /** A coroutine is the first frame of its chain: it has no caller frame. */
    @Override
    public Resumable getParent() {
        return null;
    }

    @Override
    public final CoroutineContext getSession() {
        return this.context;
    }

    public final void runCoroutine(CoroutineStartMode start, AbstractCoroutine receiver, BiCallback block) {
        Object result;
        int ordinal = start.ordinal();
        // Ordinal 0 creates a frame for the block, intercepts it and resumes it cancellably with
        // Unit; anything thrown while starting is reported to this coroutine through
        // resumeWithException.
        if (ordinal == 0) {
            try {
                TranslationRouteUtils.resumeCancellable(TranslationRouteUtils.interceptFrame(TranslationRouteUtils.createFrame(receiver, this, block)), Unit.INSTANCE);
                return;
            } catch (Throwable th) {
                ResultHelper.resumeWithException(this, th);
                throw null;
            }
        }
        // Ordinal 1 returns without starting the block, ordinal 2 resumes the intercepted frame
        // directly with Unit, ordinal 3 runs the block in the calling thread, and any other
        // ordinal throws AppException.
        if (ordinal != 1) {
            if (ordinal != 2) {
                if (ordinal != 3) {
                    throw new AppException();
                }
                try {
                    CoroutineContext coroutinecontext = this.context;
                    // The value returned here is handed back to checkResult in the finally block,
                    // so it is passed back even when the block throws.
                    Object oldState = LiveTranslatorUtils.resumeWithCount(coroutinecontext, null);
                    try {
                        if (block instanceof BaseContinuation) {
                            ContinuationHelpers.checkFunctionArity(2, block);
                            result = block.apply(receiver, this);
                        } else {
                            result = TranslationRouteUtils.startCoroutineUndispatched(block, receiver, this);
                        }
                    } finally {
                        LiveTranslatorUtils.checkResult(coroutinecontext, oldState);
                    }
                } catch (Throwable th) {
                    Throwable cause = th;
                    // A CoroutineDispatcherException is unwrapped, so the coroutine fails with the
                    // underlying cause rather than the wrapper.
                    if (cause instanceof CoroutineDispatcherException) {
                        cause = ((CoroutineDispatcherException) cause).cause;
                    }
                    accept(new Failure(cause));
                    return;
                }
            } else {
                TranslationRouteUtils.interceptFrame(TranslationRouteUtils.createFrame(receiver, this, block)).accept(Unit.INSTANCE);
                return;
            }
        } else {
            return;
        }
        // A suspended block completes later through accept; a value returned at once completes the
        // coroutine now.
        if (result != CoroutineSingletons.COROUTINE_SUSPENDED) {
            accept(result);
        }
    }
}
