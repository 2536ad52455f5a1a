/*
 * Immutable pairing of an int index with an arbitrary value.
 */
package unnamed;

public final class IndexedPayload {
    public final int index;
    public final Object value;

    public IndexedPayload(int index, Object value) {
        this.index = index;
        this.value = value;
    }
}
