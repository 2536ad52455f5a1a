/*
 * Counter for one stream of units added and units acknowledged, guarded by the counter's own
 * monitor. update adds to both totals, and getUnacknowledged returns their difference under the
 * same lock.
 */
package unnamed;

public final class WindowCounter {
    public long total;
    public long acknowledged;
    public final int streamId;

    public WindowCounter(int streamId) {
        this.streamId = streamId;
    }

    /**
     * Bit 1 of mask zeroes added and bit 2 zeroes acked. Negative amounts throw
     * IllegalStateException, and so does acknowledging more than the total. That last check runs
     * after both fields are written: for total 10 and acknowledged 8, update(counter, 0, 3, 0)
     * sets acknowledged to 11 and then throws.
     */
    public static void update(WindowCounter counter, long added, long acked, int mask) {
        if ((mask & 1) != 0) {
            added = 0;
        }
        if ((mask & 2) != 0) {
            acked = 0;
        }
        synchronized (counter) {
            if (added >= 0) {
                if (acked >= 0) {
                    long newTotal = counter.total + added;
                    counter.total = newTotal;
                    long newAcknowledged = counter.acknowledged + acked;
                    counter.acknowledged = newAcknowledged;
                    if (newAcknowledged > newTotal) {
                        throw new IllegalStateException("Check failed.");
                    }
                } else {
                    throw new IllegalStateException("Check failed.");
                }
            } else {
                throw new IllegalStateException("Check failed.");
            }
        }
    }

    public final synchronized long getUnacknowledged() {
        return this.total - this.acknowledged;
    }

    @Override
    public final String toString() {
        return "WindowCounter(streamId=" + streamId + ", total=" + total + ", acknowledged=" + acknowledged + ", unacknowledged=" + getUnacknowledged() + ")";
    }
}
