package unnamed;

/**
 * An action run once a stream reports it is ready.
 */
public interface SuspendAction {
    void execute();
}
