/*
 * Status reporting contract whose availability defaults to its readiness check.
 */
package unnamed;

public interface StatusSource {
    default boolean isAvailable() {
        return isReady();
    }

    boolean isReady();

    void report(String status);
}
