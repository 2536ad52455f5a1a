package unnamed;

/**
 * The function type of arity 0, listed by ClassReference.
 */
public interface Arity0Callback extends FunctionMarker {
}
