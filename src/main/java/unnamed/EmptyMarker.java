package unnamed;

/**
 * Adds no state or behaviour to Part.
 */
public final class EmptyMarker extends Part {}
