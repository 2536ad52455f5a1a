package unnamed;

/**
 * The owner of a suspending stream copy that its resume frame re-enters; the frame is passed last.
 */
public interface CoroutineImpl {
    Object process(Object input, Connector continuation);
}
