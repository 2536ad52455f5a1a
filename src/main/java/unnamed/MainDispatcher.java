package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CancellationException;

/**
 * Dispatches to the looper of handler. With invokeImmediately, a caller already on that looper
 * runs the block in place instead of posting it.
 */
public final class MainDispatcher extends CoroutineDispatcher implements Delayer {
    // Longest delay handed to postDelayed; about 138 years.
    private static final long MAX_DELAY = 4611686018427387903L;

    public final Handler handler;
    public final boolean invokeImmediately;

    public MainDispatcher(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
    }

    @Override
    public boolean isDispatchNeeded(CoroutineContext context) {
        return !this.invokeImmediately || Looper.myLooper() != this.handler.getLooper();
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        if (!this.handler.post(block)) {
            cancelOnRejection(context, block);
        }
    }

    /** Resumes continuation with this dispatcher after time milliseconds. */
    @Override
    public void resumeAt(long time, CancellableCont continuation) {
        Runnable block = new DispatchTask(5, continuation, this);
        if (!this.handler.postDelayed(block, Math.min(time, MAX_DELAY))) {
            cancelOnRejection(continuation.getContext(), block);
        }
    }

    @Override
    public Cancellable scheduleAfter(long time, TimeoutCoroutine block, CoroutineContext context) {
        if (this.handler.postDelayed(block, Math.min(time, MAX_DELAY))) {
            return () -> this.handler.removeCallbacks(block);
        }
        cancelOnRejection(context, block);
        return () -> { };
    }

    // A closed looper rejects the block: the job is cancelled and the block runs on the IO pool.
    private void cancelOnRejection(CoroutineContext context, Runnable block) {
        TaskHandle job = (TaskHandle) context.get(ByteStrings.JOB_KEY);
        if (job != null) {
            job.cancel(new CancellationException("The task was rejected, the handler underlying the dispatcher '" + this + "' was closed"));
        }
        IoDispatcher.INSTANCE.dispatch(context, block);
    }

    @Override
    public String toString() {
        String name = this.handler.toString();
        return this.invokeImmediately ? name + ".immediate" : name;
    }
}
