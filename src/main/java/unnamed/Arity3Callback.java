package unnamed;

/**
 * The function type of arity 3, listed by ClassReference.
 */
public interface Arity3Callback extends FunctionMarker {
}
