/*
 * Decides whether a text should get a reply. A reply is allowed only when three limits all pass: a
 * global gap between replies, a per-text gap, and a cap on the number of recent reply times.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

public final class ReplyRateLimiter {
    public final HashMap lastSeenByText = new HashMap<>();
    public final ArrayList recentTimes = new ArrayList<>();
    /**
     * Starts far in the past so the first call passes the global gap check without overflowing the
     * subtraction.
     */
    public long lastReplyTime = -4611686018427387904L;
    public final Reviewer backend;
    public final int globalCooldownSeconds;
    public final int keyCooldownSeconds;
    public final int maxRecent;

    public ReplyRateLimiter(Reviewer reviewer) {
        this.backend = reviewer;
        this.globalCooldownSeconds = 8;
        this.keyCooldownSeconds = 60;
        this.maxRecent = 6;
    }

    public final synchronized TaggedText decide(String text) {
        this.backend.getClass();
        long now = System.currentTimeMillis();
        this.lastSeenByText.entrySet().removeIf(new StaleKeyFilter(this, now));
        this.recentTimes.removeIf(new ExpiryFilter(0, now));
        // Texts that differ only in spacing share a key. Keys are cut to 160 characters, and an
        // empty text maps to a fixed placeholder key.
        String key = (text == null ? "" : text).replaceAll("\\s+", " ").trim();
        if (key.length() > 160) {
            key = key.substring(0, 160);
        }
        if (key.isEmpty()) {
            key = "anonymous";
        }
        // For example, a reply at time t followed by a call at t + 5 s gives 5000 < 8000, so the
        // call is ignored.
        if (now - this.lastReplyTime < this.globalCooldownSeconds * 1000L) {
            return new TaggedText(0, "ignore");
        }
        Long lastSeen = (Long) this.lastSeenByText.get(key);
        if (lastSeen != null && now - lastSeen < this.keyCooldownSeconds * 1000L) {
            return new TaggedText(0, "ignore");
        }
        if (this.recentTimes.size() >= this.maxRecent) {
            return new TaggedText(0, "ignore");
        }
        // Only an accepted reply updates the three records, so ignored calls never extend any
        // cooldown.
        this.lastReplyTime = now;
        this.lastSeenByText.put(key, now);
        this.recentTimes.add(Long.valueOf(now));
        return new TaggedText(0, "reply");
    }
}
