/*
 * A job handle: start, cancel with a cause, query state, attach children, register completion
 * handlers and await a result through a continuation.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public interface TaskHandle extends CoroutineContextElement {
    boolean start();

    CancellationException getCancellationException();

    void cancel(CancellationException cause);

    boolean isCancelled();

    boolean isActive();

    CancelHandle attachChild(BaseJob child);

    Cancellable invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, Transformer handler);

    boolean isCompleted();

    Object await(AbstractChildJob continuation);
}
