package unnamed;

/**
 * The function type of arity 16, listed by ClassReference.
 */
public interface Arity16Callback extends FunctionMarker {
}
