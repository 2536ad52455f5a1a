package unnamed;

/**
 * Marker shared by every function type of any arity.
 */
public interface FunctionMarker {
}
