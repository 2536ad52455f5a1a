package unnamed;

/**
 * The function type of arity 4, listed by ClassReference.
 */
public interface Arity4Callback extends FunctionMarker {
}
