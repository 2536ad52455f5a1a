package unnamed;

/**
 * Marker type. It adds no members beyond those of FunctionMarker.
 */
public interface ExtendedTask extends FunctionMarker {
}
