package unnamed;

/**
 * Marker type that adds no members to FunctionMarker, so every FunctionMarker shape fits it.
 */
public interface Tracked extends FunctionMarker {}
