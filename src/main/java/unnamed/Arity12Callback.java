package unnamed;

/**
 * The function type of arity 12, listed by ClassReference.
 */
public interface Arity12Callback extends FunctionMarker {
}
