package unnamed;

/**
 * The function type of arity 14, listed by ClassReference.
 */
public interface Arity14Callback extends FunctionMarker {
}
