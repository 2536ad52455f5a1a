package unnamed;

/**
 * The function type of arity 18, listed by ClassReference.
 */
public interface Arity18Callback extends FunctionMarker {
}
