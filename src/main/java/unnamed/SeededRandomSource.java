package unnamed;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for a source until the real one is set up. Created before set-up (seeded false), it
 * records every report in queue for replay; created after, it discards them like NoopLogger.
 */
public final class SeededRandomSource implements StatusSource {
    public final LinkedBlockingQueue queue;
    public final boolean seeded;

    public SeededRandomSource(LinkedBlockingQueue queue, boolean seeded) {
        this.queue = queue;
        this.seeded = seeded;
    }

    @Override
    public final boolean isReady() {
        return !this.seeded;
    }

    @Override
    public final void report(String status) {
        if (!this.seeded) {
            this.queue.add(status);
        }
    }
}
