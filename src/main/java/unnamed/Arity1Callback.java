package unnamed;

/**
 * The function type of arity 1, listed by ClassReference.
 */
public interface Arity1Callback extends FunctionMarker {
}
