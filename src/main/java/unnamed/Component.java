package unnamed;

/**
 * A callable (function or property) seen through reflection.
 */
public interface Component {
}
