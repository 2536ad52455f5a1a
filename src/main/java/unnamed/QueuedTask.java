package unnamed;

/**
 * A task queued on a SerialTaskExecutor. Once it has run, its bytes and itself leave the
 * executor's pending counts, unless the executor was closed meanwhile (closing resets them).
 */
public final class QueuedTask implements Runnable {
    public final int byteSize;
    public final int kind;
    public final SerialTaskExecutor owner;
    public final Runnable action;

    public QueuedTask(int byteSize, int kind, SerialTaskExecutor owner, Runnable action) {
        this.byteSize = byteSize;
        this.kind = kind;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void run() {
        try {
            this.action.run();
        } finally {
            SerialTaskExecutor executor = this.owner;
            synchronized (executor) {
                if (!executor.closed) {
                    executor.pendingBytes -= this.byteSize;
                    executor.pendingCount--;
                }
            }
        }
    }
}
