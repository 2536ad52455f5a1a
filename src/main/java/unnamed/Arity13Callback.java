package unnamed;

/**
 * The function type of arity 13, listed by ClassReference.
 */
public interface Arity13Callback extends FunctionMarker {
}
