package unnamed;

/**
 * Told about the progress of a sized body.
 */
public interface BodyHooks {
}
