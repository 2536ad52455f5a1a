package unnamed;

/**
 * What a cancellable continuation runs when it is cancelled: a user handler or a handle to dispose.
 */
public interface CancelHandler {
}
