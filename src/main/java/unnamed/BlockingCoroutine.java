package unnamed;

import java.util.concurrent.locks.LockSupport;

/**
 * The coroutine of a blocking run: blockedThread waits, running eventLoop, until it completes;
 * completing on another thread wakes it.
 */
public final class BlockingCoroutine extends AbstractCoroutine {
    public final Thread blockedThread;
    public final LoopExecutor eventLoop;

    public BlockingCoroutine(CoroutineContext context, Thread blockedThread, LoopExecutor eventLoop) {
        super(context, true, true);
        this.blockedThread = blockedThread;
        this.eventLoop = eventLoop;
    }

    @Override
    public void finish(Object state) {
        if (Thread.currentThread() != this.blockedThread) {
            LockSupport.unpark(this.blockedThread);
        }
    }
}
