/*
 * Enumerates the two engine choices, KTOR and JAVA, with no extra state.
 */
package unnamed;

public enum EngineType {
    KTOR,
    JAVA;

    private EngineType() {
    }
}
