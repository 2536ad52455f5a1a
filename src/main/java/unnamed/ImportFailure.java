/*
 * Error carrying a message and optional cause; catch (Exception) does not intercept it.
 */
package unnamed;

public final class ImportFailure extends Error {

    public ImportFailure(String message) {
        super(message);
    }

    public ImportFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
