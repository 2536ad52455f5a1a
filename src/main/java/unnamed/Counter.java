/*
 * Holds one volatile int, changed atomically through the static updater bound to field a.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class Counter {
    public volatile int a;
    public final static AtomicIntegerFieldUpdater countUpdater = AtomicIntegerFieldUpdater.newUpdater(Counter.class, "a");
}
