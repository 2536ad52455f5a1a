package unnamed;

/**
 * Returns the thread given at construction, unchanged.
 */
public final class ThreadWrapper extends ThreadOwner {

    public final Thread thread;

    public ThreadWrapper(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final Thread getThread() {
        return this.thread;
    }
}
