package unnamed;

/**
 * Marker type that adds no members to Callback2, so every Callback2 shape fits it.
 */
public interface Tracked extends Callback2 {}
