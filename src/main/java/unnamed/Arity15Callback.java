package unnamed;

/**
 * The function type of arity 15, listed by ClassReference.
 */
public interface Arity15Callback extends FunctionMarker {
}
