package unnamed;

public abstract class CurrentTaskHolder {
    /**
     * One executor per thread. It is never removed here, so it lasts as long as the thread.
     */
    public static final ThreadLocal perThread = new ThreadLocal<>();

    // Returns the executor bound to the calling thread, creating it on first use.
    public static LoopExecutor current() {
        ThreadLocal threadLocal = perThread;
        LoopExecutor executor = (LoopExecutor) threadLocal.get();
        if (executor == null) {
            executor = new ThreadWrapper(Thread.currentThread());
            threadLocal.set(executor);
        }
        return executor;
    }
}
