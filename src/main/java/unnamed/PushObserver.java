package unnamed;

/**
 * What the connection does with streams the server pushes. Only CANCEL exists: the push tasks
 * (CancelStreamTask, ResetStreamTask) discard a pushed stream's bytes and reset it.
 */
public final class PushObserver {
    public static final PushObserver CANCEL = new PushObserver();

    private PushObserver() {
    }
}
