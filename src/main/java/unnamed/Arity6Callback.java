package unnamed;

/**
 * The function type of arity 6, listed by ClassReference.
 */
public interface Arity6Callback extends FunctionMarker {
}
