/*
 * Serves one of two roles, chosen by constructor. Built with a LongSupplier, it stores reply
 * previews by id in insertion order under the object's monitor. beginSend accepts only state 1,
 * moves entries to state 2, and finishSend sets 3 or 4. Built with no arguments, it pools
 * power-of-two byte arrays in thirteen buckets, locked on the placeholder object in previews. The
 * three-argument constructor only stores its values. Each method casts the fields for its own
 * role, so an instance serves just one role.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;

public final class PreviewCache {
    /**
     * Map of previews in preview mode; in pool mode, a plain Object used only as the lock.
     */
    public final Object previews;
    // 时钟（LongSupplier）；用作回收池时为 BufferQueue[13]：下标为字节长度的 2 的幂减 10（范围 10..22，即 1KB..4MB），每类最多 8 条，总量上限 16 MB。
    public final Object clock;
    /**
     * In preview mode, the last issued id number. In pool mode, the total bytes currently pooled,
     * capped at 16 MB.
     */
    public long sequence;

    public synchronized CacheEntry beginSend(String previewId, boolean reviewed) {
        long nowMillis = ((LongSupplier) clock).getAsLong();
        evictExpired(nowMillis);
        CacheEntry entry = (CacheEntry) ((LinkedHashMap<?, ?>) previews).get(previewId);
        if (entry == null) {
            throw new IllegalArgumentException("预览不存在，请重新生成");
        }
        // Only state 1 may start a send; state 4 and every other state get different messages.
        if (entry.state != 1) {
            throw new IllegalArgumentException(
                entry.state == 4 ? "上次发送失败，请重新生成预览" : "该预览已发送或已处理，不能重复发送"
            );
        }
        // Expiry marks the entry as state 4 before throwing, so a later call reports the
        // failed-send message.
        if (entry.expiresAt <= nowMillis) {
            entry.state = 4;
            throw new IllegalArgumentException("预览已过期，请重新生成");
        }
        if (entry.requiresReview && !reviewed) {
            throw new IllegalArgumentException("该回复需要勾选人工复核后才能发送");
        }
        // State 2 shields the entry from expiry eviction until finishSend. Trimming past 50
        // entries can still drop it, and finishSend then throws.
        entry.state = 2;
        return entry;
    }

    /** Whether the preview is still held, so its send bookkeeping is kept. */
    public synchronized boolean isConfirmed(Object previewId) {
        return ((LinkedHashMap<?, ?>) previews).containsKey(previewId);
    }

    public synchronized void finishSend(String previewId, boolean success) {
        CacheEntry entry = (CacheEntry) ((LinkedHashMap<?, ?>) previews).get(previewId);
        if (entry == null || entry.state != 2) {
            throw new IllegalArgumentException("发送会话已变化，请重新生成预览");
        }
        entry.state = success ? 3 : 4;
    }

    public synchronized CacheEntry createPreview(
        String sourceCommentKey, String replyText, String translationText, boolean requiresHumanReview, String commandName
    ) {
        long nowMillis = ((LongSupplier) clock).getAsLong();
        evictExpired(nowMillis);
        String safeReply = replyText.trim();
        // Length counts code points after trimming. A null text throws NullPointerException from
        // trim.
        if (safeReply.isEmpty() || safeReply.codePointCount(0, safeReply.length()) > 150) {
            throw new IllegalArgumentException("回复需为 1–150 字");
        }
        String safeTranslation = translationText.trim();
        if (safeTranslation.isEmpty() || safeTranslation.codePointCount(0, safeTranslation.length()) > 150) {
            throw new IllegalArgumentException("译文需为 1–150 字");
        }
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, CacheEntry> previews = (LinkedHashMap<String, CacheEntry>) this.previews;
        // Ids run preview-1, preview-2 and so on, because sequence is incremented before use.
        String previewId = "preview-" + (++sequence);
        CacheEntry entry = new CacheEntry(
            previewId,
            sourceCommentKey == null ? "" : sourceCommentKey,
            safeReply,
            safeTranslation,
            requiresHumanReview,
            nowMillis + 300000L,
            commandName
        );
        previews.put(previewId, entry);
        // Only one entry was added, so removing the eldest once restores the limit of 50.
        if (previews.size() > 50) {
            Iterator<Map.Entry<String, CacheEntry>> iterator = previews.entrySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        return entry;
    }

    public void evictExpired(long nowMillis) {
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, CacheEntry> previews = (LinkedHashMap<String, CacheEntry>) this.previews;
        previews.entrySet().removeIf(entry -> {
            CacheEntry cacheEntry = entry.getValue();
            // An entry expires 300000 ms after creation but is dropped only 300000 ms after that:
            // created at 0, it goes once now exceeds 600000.
            return cacheEntry.state != 2 && nowMillis - cacheEntry.expiresAt > 300000L;
        });
        if (previews.size() > 50) {
            Iterator<Map.Entry<String, CacheEntry>> iterator = previews.entrySet().iterator();
            while (previews.size() > 50 && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    public void recycleBuffer(ByteBuffer buffer) {
        // 缓冲由此处回归池（有容量上限，满则舍弃交 GC）。
        if (!buffer.hasArray()) {
            return;
        }
        byte[] backing = buffer.array();
        int capacity = backing.length;
        if (Integer.bitCount(capacity) != 1) {
            return; // 非 2 的幂：不入池
        }
        // Exponent of the length: 4096 has 19 leading zeros, giving key 12 and bucket index 2.
        int key = 31 - Integer.numberOfLeadingZeros(capacity);
        if (key < 10 || key >= 23) {
            return; // 小于 1 KB 或大于 4 MB，均不入池
        }
        synchronized (previews) {
            long totalMax = 1024L * 1024 * 16;
            // Rejects any array that would push the pooled total above 16777216 bytes.
            if (sequence + capacity > totalMax) {
                return; // 池总容量已满，舍弃交 GC
            }
            BufferQueue[] buckets = (BufferQueue[]) clock;
            int index = key - 10;
            BufferQueue bucket = buckets[index];
            if (bucket == null) {
                bucket = new BufferQueue();
                buckets[index] = bucket;
            }
            if (bucket.count >= 8) {
                return; // 该尺寸桶已满，舍弃
            }
            // 防重复：同一引用不入池两次。
            for (Object stored : bucket) {
                if (stored == backing) {
                    return;
                }
            }
            bucket.addLast(backing);
            sequence += capacity;
        }
    }

    /** A pooled array of at least length bytes, sized to the next power of two (1 KB minimum). */
    public byte[] obtain(int length) {
        // Rounds up to a power of two: 1500 becomes 2048, 2048 stays 2048, and 1 becomes 1024.
        // Above 2^30 the shift overflows to a negative value, capacity falls to 1024, and an array
        // of exactly length bytes is returned.
        int capacity = Math.max(1024, Integer.highestOneBit(Math.max(1, length - 1)) << 1);
        if (capacity < length) {
            return new byte[length];
        }
        int key = 31 - Integer.numberOfLeadingZeros(capacity);
        // Capacities above 4 MB (key 23 or more) are never pooled, so a new array is made.
        // Returned arrays can be longer than length.
        if (key < 23) {
            synchronized (previews) {
                BufferQueue bucket = ((BufferQueue[]) clock)[key - 10];
                if (bucket != null && !bucket.isEmpty()) {
                    bucket.count--;
                    sequence -= capacity;
                    return (byte[]) bucket.pollFirst();
                }
            }
        }
        return new byte[capacity];
    }

    /** Drops every pooled array. */
    public void clear() {
        synchronized (previews) {
            BufferQueue[] buckets = (BufferQueue[]) clock;
            for (int i = 0; i < buckets.length; i++) {
                buckets[i] = null;
            }
            sequence = 0;
        }
    }

    public PreviewCache() {
        clock = new BufferQueue[13];
        previews = new Object();
    }

    public PreviewCache(LongSupplier clock) {
        previews = new LinkedHashMap<>();
        this.clock = clock;
    }

    public PreviewCache(LiveStreamController target, long value, TaskRunnable2 handler) {
        this.previews = target;
        this.sequence = value;
        this.clock = handler;
    }
}
