/*
 * Factory that creates one SeededRandomSource on first use, caches it in instances under a fixed
 * key and returns that same object on later calls. create is synchronized, so concurrent first
 * calls cannot build two sources. The source is built with the shared queue and the seeded value
 * current at that moment.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class RandomProvider implements ViewFactory {
    public volatile boolean seeded = false;
    public final ConcurrentHashMap instances = new ConcurrentHashMap();
    public final LinkedBlockingQueue sourceQueue = new LinkedBlockingQueue();

    @Override
    public final synchronized StatusSource create() {
        SeededRandomSource seededRandomSource = (SeededRandomSource) this.instances.get("io.ktor.util.random");
        if (seededRandomSource == null) {
            seededRandomSource = new SeededRandomSource(this.sourceQueue, this.seeded);
            this.instances.put("io.ktor.util.random", seededRandomSource);
        }
        return seededRandomSource;
    }
}
