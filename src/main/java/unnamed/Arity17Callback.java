package unnamed;

/**
 * The function type of arity 17, listed by ClassReference.
 */
public interface Arity17Callback extends FunctionMarker {
}
