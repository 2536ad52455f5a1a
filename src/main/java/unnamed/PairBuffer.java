/*
 * Pairs up two halves of a result keyed by a pair of longs and reports each pair once to the
 * TranslationListener behind sink. addPart first flushes pairs whose two-second deadline has
 * passed, then stores the new half. Once more than 20 pairs are pending it evicts the oldest, and
 * a pair is reported as soon as both halves are present. Flushed and evicted pairs are reported
 * with whatever halves arrived, and every reported key is remembered so later parts for it are
 * dropped.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PairBuffer {
    public final LinkedHashMap entries = new LinkedHashMap();
    /**
     * Keys of pairs already reported; nothing here removes entries, so a key is never accepted
     * again after its pair is reported.
     */
    public final HashSet expiredKeys = new HashSet();
    public final long ttlMillis;
    public final int maxEntries;
    public final Reviewer context;
    public final SessionApiAdapter sink;

    public PairBuffer(Reviewer reviewer, SessionApiAdapter sessionApiAdapter) {
        this.ttlMillis = 2000L;
        this.maxEntries = 20;
        this.context = reviewer;
        this.sink = sessionApiAdapter;
    }

    public final void addPart(long firstKey, long secondKey, boolean first, String text) {
        this.context.getClass();
        long currentTimeMillis = System.currentTimeMillis();
        Iterator it = this.entries.entrySet().iterator();
        // Report and drop pairs whose deadline has passed
        while (it.hasNext()) {
            PendingPair expired = (PendingPair) ((Map.Entry) it.next()).getValue();
            // A pair created at time t expires once the clock reaches t + 2000 ms, whether or not
            // it is complete.
            if (expired.expiresAt <= currentTimeMillis) {
                it.remove();
                this.expiredKeys.add(expired.firstKey + ":" + expired.secondKey);
                ((TranslationListener) this.sink.target).report(expired.hasFirst, expired.hasSecond, expired.firstText, expired.secondText);
            }
        }
        String key = firstKey + ":" + secondKey;
        // A part for a pair that was already reported is ignored, so a late second half never
        // causes a second report.
        if (this.expiredKeys.contains(key)) {
            return;
        }
        PendingPair pair = (PendingPair) this.entries.get(key);
        if (pair == null) {
            pair = new PendingPair(firstKey, secondKey, System.currentTimeMillis() + this.ttlMillis);
            this.entries.put(key, pair);
            // Evict the oldest pair when the buffer is full
            if (this.entries.size() > this.maxEntries) {
                Iterator it2 = this.entries.entrySet().iterator();
                if (it2.hasNext()) {
                    PendingPair oldest = (PendingPair) ((Map.Entry) it2.next()).getValue();
                    it2.remove();
                    this.expiredKeys.add(oldest.firstKey + ":" + oldest.secondKey);
                    ((TranslationListener) this.sink.target).report(oldest.hasFirst, oldest.hasSecond, oldest.firstText, oldest.secondText);
                }
            }
        }
        if (first) {
            // A repeated part for the same side overwrites the earlier text.
            pair.hasFirst = true;
            pair.firstText = text;
        } else {
            pair.hasSecond = true;
            pair.secondText = text;
        }
        if (pair.hasFirst && pair.hasSecond) {
            this.entries.remove(key);
            this.expiredKeys.add(key);
            ((TranslationListener) this.sink.target).report(true, true, pair.firstText, pair.secondText);
        }
    }
}
