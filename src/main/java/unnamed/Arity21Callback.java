package unnamed;

/**
 * The function type of arity 21, listed by ClassReference.
 */
public interface Arity21Callback extends FunctionMarker {
}
