/*
 * Immutable pair of booleans; the constructor keeps its first and third arguments only.
 */
package unnamed;

public final class Flags {
    public final boolean first;
    public final boolean second;

    public Flags(boolean first, boolean ignored, boolean second, String label) {
        this.first = first;
        this.second = second;
    }
}
