package unnamed;

import java.util.HashSet;

/**
 * One realtime connection of a QwenRealtimeSession. A vocabulary switch opens a second slot with
 * the new corpus; it replaces the current one once the server accepted it. The slot tracks what
 * the switch must wait for: whether the host is speaking, speech still being transcribed, and
 * translated items whose output has not finished.
 */
public final class SessionSlot {
    public final long id;
    public final AudioCursor audioCursor = new AudioCursor();
    public final HashSet<String> openItems = new HashSet<>();
    public RealtimeSpeechSession session;
    public SubtitleRequest callback;
    public Long startPosition;
    public volatile boolean ready;
    public boolean speaking;
    public int pendingTranscripts;

    public SessionSlot(long id) {
        this.id = id;
    }

    /** Milliseconds of 16 kHz PCM16 audio sent on the slot so far. */
    public static final class AudioCursor {
        public long sentBytes;
        public long lastSentAt = -1L;

        public final synchronized void advance(int bytes, long now) {
            sentBytes += bytes;
            lastSentAt = now;
        }

        /** The audio position at now, or null before any audio was sent. */
        public final synchronized Long positionAt(long now) {
            return lastSentAt < 0L || now < lastSentAt ? null : sentBytes / 32L;
        }
    }
}
