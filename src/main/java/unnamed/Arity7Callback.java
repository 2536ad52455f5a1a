package unnamed;

/**
 * The function type of arity 7, listed by ClassReference.
 */
public interface Arity7Callback extends FunctionMarker {
}
