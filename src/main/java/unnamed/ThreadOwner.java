package unnamed;

/**
 * An event loop that runs on one thread of its own.
 */
public abstract class ThreadOwner extends LoopExecutor {
    public abstract Thread getThread();
}
