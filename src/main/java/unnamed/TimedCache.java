package unnamed;

import java.util.LinkedHashMap;

/**
 * Recently translated comments of the current chat room, oldest first, timed by clock. The
 * service clears it when the chat room closes; callers lock on the cache.
 */
public final class TimedCache {
    public final Reviewer clock;
    public final LinkedHashMap entries = new LinkedHashMap();

    public TimedCache(Reviewer clock) {
        this.clock = clock;
    }
}
