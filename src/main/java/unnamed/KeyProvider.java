package unnamed;

/**
 * Gives the key a deferred value is resolved under.
 */
public interface KeyProvider {
    Object getKey();
}
