package unnamed;

/**
 * The function type of arity 9, listed by ClassReference.
 */
public interface Arity9Callback extends FunctionMarker {
}
