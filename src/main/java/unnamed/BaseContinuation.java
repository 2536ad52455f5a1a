package unnamed;

import java.io.Serializable;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * The frame of a suspend function. invokeSuspend runs it on from its saved label; once a frame
 * finishes, its result or Failure goes on to completion. Finished frames of nested calls are
 * resumed in a loop rather than by recursion.
 */
public abstract class BaseContinuation implements Resumable, Serializable {
    public final Connector completion;

    public BaseContinuation(Connector completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result) throws Exception;

    /** Builds a fresh frame for value that completes to completion; lambdas override this. */
    public Connector create(Connector completion, Object value) {
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    /** Called once the frame is finished, before its result is passed on. */
    public void detach() {
    }

    /** The frame of the caller: completion, when that is a frame too. */
    @Override
    public Resumable getParent() {
        return this.completion instanceof Resumable ? (Resumable) this.completion : null;
    }

    @Override
    public CoroutineContext getContext() {
        return this.completion.getContext();
    }

    @Override
    public final void accept(Object result) {
        BaseContinuation current = this;
        Object param = result;
        while (true) {
            Connector next = current.completion;
            if (next == null) {
                throw new IllegalStateException("Trying to resume continuation without completion");
            }
            Object outcome;
            try {
                outcome = current.invokeSuspend(param);
                if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return;
                }
            } catch (Throwable th) {
                outcome = new Failure(th);
            }
            current.detach();
            if (next instanceof BaseContinuation) {
                current = (BaseContinuation) next;
                param = outcome;
            } else {
                next.accept(outcome);
                return;
            }
        }
    }

    @Override
    public String toString() {
        return "Continuation at " + getClass().getName();
    }
}
