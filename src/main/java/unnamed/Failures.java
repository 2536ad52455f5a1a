package unnamed;

import java.io.IOException;

/**
 * Throws the failures the network, membership and dubbing code report. Each method always throws;
 * checked exceptions are thrown without being declared.
 */
public final class Failures {
    private Failures() {
    }

    /** A membership server error code, not retryable. */
    public static void failCode(String code) {
        throw sneakyThrow(new MembershipException(code, false));
    }

    /** A message that breaks the protocol; the caller reports its own error. */
    public static void failEmpty() {
        throw new IllegalArgumentException();
    }

    public static void failIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void invalid(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void ioFailure(String message) {
        throw sneakyThrow(new IOException(message));
    }

    public static void negativeCount(String prefix, long count, String suffix) {
        throw new IllegalArgumentException(prefix + count + suffix);
    }

    public static void outOfRange(int written, int capacity) {
        throw new IllegalStateException("Invalid number of bytes written: " + written + ". Should be in 0.." + capacity);
    }

    public static void unexpected(Object value, String message) {
        throw new IllegalArgumentException(message + value);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
