/*
 * Immutable holder for one IndexedConsumer waiter, shown as WaiterEB followed by the waiter's own
 * text.
 */
package unnamed;

public final class WaiterEvent {
    public final IndexedConsumer waiter;

    public WaiterEvent(IndexedConsumer indexedConsumer) {
        this.waiter = indexedConsumer;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + this.waiter + ")";
    }
}
