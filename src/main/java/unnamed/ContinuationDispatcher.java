package unnamed;

/**
 * The owner of a suspending write that its resume frame re-enters; the frame is passed last.
 */
public interface ContinuationDispatcher {
    Object write(Object first, Object second, Connector continuation);
}
