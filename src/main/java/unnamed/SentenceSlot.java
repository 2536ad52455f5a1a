package unnamed;

import java.util.ArrayDeque;

/**
 * The queued PCM of one translated sentence in AudioSessionQueue: its chunks, the bytes still
 * unread, the read offset into the first chunk, and whether playback started or the provider
 * closed the sentence. timestamp is the time of the last chunk in milliseconds.
 */
public final class SentenceSlot {
    public final String sentenceId;
    public final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    public long timestamp;
    public int bytes;
    public int offset;
    public boolean started;
    public boolean closed;

    public SentenceSlot(long timestamp, String sentenceId) {
        this.timestamp = timestamp;
        this.sentenceId = sentenceId;
    }
}
