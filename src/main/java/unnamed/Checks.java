/*
 * Static helpers that turn a failed check into an exception: four methods raise
 * IllegalArgumentException, failState raises IllegalStateException, and the last two raise
 * UnsupportedOperationException.
 */
package unnamed;

/**
 * Throwers for failed argument and state checks; each method always throws.
 */
public final class Checks {
    /**
     * The private constructor keeps the class from being instantiated, so only the static methods
     * are used.
     */
    private Checks() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failArgumentMessage(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failState(String message) {
        throw new IllegalStateException(message);
    }

    public static void failUnsupported(String message) {
        throw new UnsupportedOperationException(message);
    }

    /**
     * The message is prefix followed by value, so prefix "Unknown type: " and value "x" give
     * "Unknown type: x".
     */
    public static void failWithPrefix(String value, String prefix) {
        throw new UnsupportedOperationException(prefix + value);
    }
}
