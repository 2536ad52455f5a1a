package unnamed;

/**
 * The owner of the suspend functions its resume frames re-enter; each takes the frame last.
 */
public interface Coroutine {
    Object process(Object first, Object second, Connector continuation);

    Object resume(Object first, Object second, Connector continuation);
}
