/*
 * Buffers audio per sentence ID in arrival order, plays the head sentence out in fixed-size
 * frames, and remembers finished IDs so late audio for them is dropped. enqueueAudio is the
 * producer path: it validates input, enforces the 20-sentence and byte limits by evicting
 * unstarted sentences or switching to subtitle-only mode, then stores a copy. drainPcm is the
 * consumer path: it starts the head, copies and zeroes its bytes, and removes it once it is empty
 * and closed by submitText. All fields are guarded by the instance monitor; wipe, markClosed and
 * findSession expect the caller to hold it.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The head is the sentence being played or next to play; new sentences join at the tail.
 */
public final class AudioSessionQueue {public final ArrayDeque<SentenceSlot> sessions = new ArrayDeque<>();
/**
 * IDs whose further audio is refused; entries are removed only by reset.
 */
public final LinkedHashSet<String> closedIds = new LinkedHashSet<>();
/**
 * At 48 bytes per millisecond this cap is 288000 / 48 = 6000 ms of queued audio.
 */
public final int maxBytes = 288000;
public final int bytesPerMillisecond = 48;
/**
 * Kept equal to the sum of item.bytes over sessions, so every removal subtracts the sentence's
 * bytes before wipe sets them to zero.
 */
public int bufferedBytes;
public long epoch;
public boolean subtitleOnly, evictOldest;
/**
 * Clears all queued audio and closure history, and increments epoch so waiters woken by notifyAll
 * can see that a reset happened.
 */
public void reset() { synchronized (this) {
        for (SentenceSlot item : sessions) wipe(item);
        sessions.clear(); closedIds.clear(); bufferedBytes = 0;
        subtitleOnly = false; epoch += 1; notifyAll();
    } }

public static void wipe(SentenceSlot item) { for (byte[] chunk : (ArrayDeque<byte[]>) item.chunks) Arrays.fill(chunk, (byte) 0); item.chunks.clear(); item.bytes = 0; }
/**
 * The report fires on every call once more than 20000 IDs are held, not just the first time.
 */
public void markClosed(String id) { if (id == null || id.isEmpty()) return; closedIds.add(id); if (closedIds.size() > 20000) ErrorLogger.report("Audio session boundary limit reached"); }
public SentenceSlot findSession(String id) { for (SentenceSlot item : sessions) if (item.sentenceId.equals(id)) return item; return null; }

/**
 * An ID with no queued audio is closed in advance so later chunks are refused; a queued one is
 * only flagged, so drainPcm removes it after its last byte.
 */
public synchronized void submitText(String id) { if (id == null || closedIds.contains(id)) return; SentenceSlot item = findSession(id); if (item == null) markClosed(id); else item.closed = true; }
public synchronized boolean hasSessions() { return !sessions.isEmpty(); }
/**
 * Enters subtitle-only mode and discards every sentence not yet started; a started head keeps
 * playing.
 */
public synchronized ArrayList<String> drainCompleted() {
    subtitleOnly = true; ArrayList<String> ids = new ArrayList<>();
    Iterator<SentenceSlot> iterator = sessions.iterator(); while (iterator.hasNext()) { SentenceSlot item = iterator.next(); if (item.started) continue;
        bufferedBytes -= item.bytes; ids.add(item.sentenceId); markClosed(item.sentenceId); wipe(item); iterator.remove(); }
    return ids;
}
public synchronized SentenceResult enqueueAudio(long id, String sentenceId, byte[] pcm) { ArrayList<String> removed = new ArrayList<>();
    // IDs must be 1 to 160 characters from the listed set, and pcm must be non-empty with an even
    // length.
    if (sentenceId == null || !sentenceId.matches("[A-Za-z0-9._:-]{1,160}") || pcm == null || pcm.length == 0 || (pcm.length & 1) != 0)
        return statusResult(false, "invalid-audio-unit", sentenceId, removed);
    if (closedIds.contains(sentenceId)) return statusResult(true, "closed-provider-audio-unit", sentenceId, removed);
    SentenceSlot item = findSession(sentenceId); if (item != null && item.closed) return statusResult(true, "closed-provider-audio-unit", sentenceId, removed);
    // In subtitle-only mode only the started head may still grow; anything else is acknowledged
    // but dropped.
    if (subtitleOnly && (item == null || !sentenceId.equals(activeSubtitleId()))) return statusResult(true, "subtitle-only-new-sentence", sentenceId, removed);
    if (item == null && sessions.size() >= 20) return statusResult(false, "sentence-plan-capacity", sentenceId, removed);
    // Computed before any eviction, e.g. 96000 buffered plus 4800 new gives 100800 / 48 = 2100 ms.
    long dueMs = (bufferedBytes + (long) pcm.length) / bytesPerMillisecond;
    if ((long) bufferedBytes + pcm.length > maxBytes) {
        // Eviction removes unstarted sentences from the head onward, skipping the target, until
        // the chunk fits; otherwise every unstarted sentence is drained, and a chunk not for the
        // started head is refused.
        if (evictOldest) {
            Iterator<SentenceSlot> iterator = sessions.iterator(); while (iterator.hasNext() && (long) bufferedBytes + pcm.length > maxBytes) { SentenceSlot old = iterator.next();
                if (old.started || old == item) continue; bufferedBytes -= old.bytes; removed.add(old.sentenceId); markClosed(old.sentenceId); wipe(old); iterator.remove(); }
        } else { removed.addAll(drainCompleted()); if (item == null || !item.started) { markClosed(sentenceId); return new SentenceResult(true, "integrated-severe-backlog", sentenceId, !activeSubtitleId().isEmpty(), dueMs, removed); } }
        // Reached when only started or target audio remains and the chunk still does not fit.
        if ((long) bufferedBytes + pcm.length > maxBytes) return statusResult(false, "protected-sentence-capacity", sentenceId, removed);
    }
    if (item == null) { item = new SentenceSlot(id, sentenceId); sessions.add(item); }
    // The long passed as id is stored as the timestamp that isHeadTimedOut compares with a
    // millisecond clock.
    item.chunks.add(Arrays.copyOf(pcm, pcm.length)); item.bytes += pcm.length; bufferedBytes += pcm.length; item.timestamp = id;
    return new SentenceResult(true, removed.isEmpty() ? "" : "severe-backlog-future-sentence", sentenceId, !activeSubtitleId().isEmpty(), dueMs, removed);
}
/** Returns the ID of the head sentence once its playback has started, otherwise an empty string. */
public synchronized String activeSubtitleId() { SentenceSlot item = sessions.peekFirst(); return item != null && item.started ? item.sentenceId : ""; }
/**
 * True when the head is still open and no chunk has arrived for more than 15000 ms since its last
 * timestamp.
 */
public synchronized boolean isHeadTimedOut(long nowMs) { SentenceSlot item = sessions.peekFirst(); return item != null && !item.closed && nowMs - item.timestamp > 15000; }
/**
 * out is zeroed first, so any part not filled by the head sentence stays zero.
 */
public synchronized LanguageInfo drainPcm(byte[] out) { if ((out.length & 1) != 0) throw new IllegalArgumentException("Invalid PCM frame"); Arrays.fill(out, (byte) 0);
    SentenceSlot item = sessions.peekFirst(); if (item == null) return new LanguageInfo("", "", false); String subtitleId = "";
    // The first drain of a sentence marks it started and reports its ID once as the subtitle
    // start.
    if (!item.started && item.bytes > 0) { item.started = true; subtitleId = item.sentenceId; }
    int written = 0; while (written < out.length && !item.chunks.isEmpty()) { byte[] chunk = (byte[]) item.chunks.peekFirst(); int size = Math.min(out.length - written, chunk.length - item.offset);
        // Copied bytes are zeroed in the source chunk; offset marks the read position inside the
        // head chunk.
        System.arraycopy(chunk, item.offset, out, written, size); Arrays.fill(chunk, item.offset, item.offset + size, (byte) 0); item.offset += size; written += size;
        item.bytes -= size; bufferedBytes -= size; if (item.offset == chunk.length) { item.chunks.removeFirst(); item.offset = 0; }
    }
    // An empty head that is not yet closed stays in place, so later sentences wait until
    // submitText closes it.
    if (written > 0) notifyAll(); if (item.bytes == 0 && item.closed) { sessions.removeFirst(); markClosed(item.sentenceId); return new LanguageInfo(subtitleId, item.started ? item.sentenceId : "", false); }
    return new LanguageInfo(subtitleId, "", false);
}
/**
 * The delay reported here is the whole current backlog, bufferedBytes / 48 ms.
 */
public SentenceResult statusResult(boolean accepted, String reason, String sentenceId, ArrayList<String> removed) { boolean subtitleActive = !activeSubtitleId().isEmpty(); synchronized (this) { return new SentenceResult(accepted, reason, sentenceId, subtitleActive, bufferedBytes / bytesPerMillisecond, removed); } }
}
