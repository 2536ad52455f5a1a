/*
 * Provides a singleton Executor, shown as Dispatchers.IO, that forwards all work to one dispatcher
 * built from DefaultDispatcher with limited parallelism.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class IoDispatcher extends ClosableSource implements Executor {
    public static final IoDispatcher INSTANCE = new IoDispatcher();
    public static final CoroutineDispatcher dispatcher;

    static {
        CoroutineDispatcher coroutineDispatcher = DefaultDispatcher.INSTANCE;
        int processors = SystemProps.AVAILABLE_PROCESSORS;
        // The limit comes from the kotlinx.coroutines.io.parallelism property and defaults to the
        // larger of 64 and the processor count: 8 processors give 64, and 96 give 96.
        dispatcher = coroutineDispatcher.limitedParallelism2(TranslationRouteUtils.getIntProperty("kotlinx.coroutines.io.parallelism", 64 < processors ? processors : 64, 12));
    }

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        dispatcher.dispatch(coroutineContext, runnable);
    }

    @Override
    public final void dispatchOrRun(CoroutineContext coroutineContext, Runnable runnable) {
        dispatcher.dispatchOrRun(coroutineContext, runnable);
    }

    @Override
    public final void close() {
        // Always throws, so the shared instance can't be shut down through close.
        throw new IllegalStateException("Cannot be invoked on Dispatchers.IO");
    }

    @Override
    public final void execute(Runnable runnable) {
        // Plain Executor calls are dispatched with an empty coroutine context.
        dispatch(EmptyContext.INSTANCE, runnable);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
