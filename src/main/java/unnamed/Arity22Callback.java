package unnamed;

/**
 * The function type of arity 22, listed by ClassReference.
 */
public interface Arity22Callback extends FunctionMarker {
}
