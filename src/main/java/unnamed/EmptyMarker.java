package unnamed;

/**
 * Adds no state or behaviour to MarkerBase.
 */
public final class EmptyMarker extends MarkerBase {}
