package unnamed;

/**
 * The function type of arity 8, listed by ClassReference.
 */
public interface Arity8Callback extends FunctionMarker {
}
