package unnamed;

/** The action of a button whose click listener is set separately right after it is built. */
public final class NoOpAction implements Runnable {
    @Override
    public final void run() {
    }
}
