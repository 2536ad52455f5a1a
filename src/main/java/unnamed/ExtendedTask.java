package unnamed;

/**
 * Marker type. It adds no members beyond those of Callback2.
 */
public interface ExtendedTask extends Callback2 {
}
