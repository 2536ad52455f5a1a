package unnamed;

/**
 * The function type of arity 19, listed by ClassReference.
 */
public interface Arity19Callback extends FunctionMarker {
}
