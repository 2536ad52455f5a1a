package unnamed;

/**
 * The owner of a suspend function that walks an iterator; continuation carries its saved state.
 */
public interface IterationJob {
    Object iterate(Connector continuation);
}
