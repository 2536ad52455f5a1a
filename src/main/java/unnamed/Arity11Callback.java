package unnamed;

/**
 * The function type of arity 11, listed by ClassReference.
 */
public interface Arity11Callback extends FunctionMarker {
}
