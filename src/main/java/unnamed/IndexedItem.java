/*
 * A task that carries one fixed integer index set at construction.
 */
package unnamed;

public final class IndexedItem extends TaskBase {
    public final int index;

    public IndexedItem(int index) {
        this.index = index;
    }
}
