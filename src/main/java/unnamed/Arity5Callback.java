package unnamed;

/**
 * The function type of arity 5, listed by ClassReference.
 */
public interface Arity5Callback extends FunctionMarker {
}
