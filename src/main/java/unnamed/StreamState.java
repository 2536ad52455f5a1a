/*
 * Mutable per-stream state keyed by a fixed id: its listener, speech event tracker, ready and
 * closed flags, timestamp, realtime session, job and open translated items.
 */
package unnamed;

public final class StreamState {

    public final long id;

    public StreamState(long streamId) {
        this.id = streamId;
    }

    public SubtitleRequest listener;
    
    public final SpeechEventTracker queue = new SpeechEventTracker();
    
    public boolean ready;
    public boolean closed;

    public Long timestamp;
    public RealtimeSpeechSession session;
    public StreamJob job;
    /** Translated items whose text or audio is still arriving. */
    public final java.util.HashSet<String> openItems = new java.util.HashSet<>();
}
