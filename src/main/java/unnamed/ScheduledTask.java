package unnamed;

/**
 * A task due at a fixed time, kept in a TimerHeap. Tasks order by that time, earliest first.
 */
public abstract class ScheduledTask extends HeapNode implements Runnable {
    public final long time;

    public ScheduledTask(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(Object other) {
        // Compared by difference, so the order holds across overflow of the clock value.
        long delta = this.time - ((ScheduledTask) other).time;
        return delta > 0 ? 1 : delta < 0 ? -1 : 0;
    }

    @Override
    public String toString() {
        return "Delayed[time=" + this.time + "]";
    }
}
