package unnamed;

/**
 * The function type of arity 10, listed by ClassReference.
 */
public interface Arity10Callback extends FunctionMarker {
}
