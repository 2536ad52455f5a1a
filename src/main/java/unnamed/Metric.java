/*
 * Base for a named metric whose value each subclass computes. The timestamp starts at -1, and a
 * TaskQueue owner can be attached later.
 */
package unnamed;

public abstract class Metric {

    public final String name;
    public long timestamp;
    public final boolean enabled;
    public TaskQueue owner;

    public Metric(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
        this.timestamp = -1L;
    }

    public abstract long computeValue();

    @Override
    public final String toString() {
        return this.name;
    }
}
