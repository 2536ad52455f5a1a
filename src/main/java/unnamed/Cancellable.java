package unnamed;

/**
 * A registration that can be undone.
 */
public interface Cancellable {
    void cancel();
}
