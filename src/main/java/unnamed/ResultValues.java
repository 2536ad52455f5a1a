package unnamed;

/**
 * Reads a boxed result that is either a plain value or a FailureResult.
 */
public final class ResultValues {
    private ResultValues() {
    }

    /** The failure's exception, or null when result holds a value. */
    public static Throwable exceptionOf(Object result) {
        return result instanceof FailureResult ? ((FailureResult) result).exception : null;
    }
}
