package unnamed;

/**
 * A generated lambda or continuation that knows its own index (its arity).
 */
public interface Indexed {
    int getIndex();
}
