/*
 * Exposes a Throwable that describes a failure.
 */
package unnamed;

public interface FailureSource {
    Throwable getFailure();
}
