package unnamed;

/**
 * Recognises the AssertionError some Android versions throw from a socket read instead of an
 * IOException, so SocketSource can report it as one.
 */
public final class SocketErrors {
    private SocketErrors() {
    }

    public static boolean isSocketError(AssertionError error) {
        String message = error.getMessage();
        return error.getCause() != null && message != null && message.contains("getsockname failed");
    }
}
