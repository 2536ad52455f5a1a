package unnamed;

/**
 * A two-argument fold or compare step.
 */
public interface Block extends BiCallback {
}
