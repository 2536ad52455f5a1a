package unnamed;

/**
 * An index paired with its value; neither can change after construction.
 */
public final class IndexedPayload {
    public final int index;
    public final g4 value;

    public IndexedPayload(int index, g4 value) {
        this.index = index;
        this.value = value;
    }
}
