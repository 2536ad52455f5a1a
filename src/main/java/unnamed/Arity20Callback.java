package unnamed;

/**
 * The function type of arity 20, listed by ClassReference.
 */
public interface Arity20Callback extends FunctionMarker {
}
