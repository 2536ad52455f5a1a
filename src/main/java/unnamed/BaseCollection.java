package unnamed;

/**
 * Root of the collection helper chain; the helpers are static and live in the subclasses.
 */
public abstract class BaseCollection {
}
