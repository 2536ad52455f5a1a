package unnamed;

import java.util.Map;
import java.util.function.Predicate;

/** Drops a reply key last seen longer ago than the limiter's per-key cooldown. */
public final class StaleKeyFilter implements Predicate<Map.Entry<Object, Object>> {
    public final ReplyRateLimiter limiter;
    public final long now;

    public StaleKeyFilter(ReplyRateLimiter limiter, long now) {
        this.limiter = limiter;
        this.now = now;
    }

    @Override
    public boolean test(Map.Entry<Object, Object> entry) {
        return now - (Long) entry.getValue() >= limiter.keyCooldownSeconds * 1000L;
    }
}
