package unnamed;

import java.util.ArrayList;

/**
 * The answer of AudioSessionQueue to one audio unit: whether it was taken, the reason when it was
 * not or when other sentences were dropped, the sentence id, whether a subtitle is playing
 * (flag), the buffered audio in milliseconds (timestamp) and the ids of the sentences removed.
 */
public final class SentenceResult {
    public final boolean accepted;
    public final String reason;
    public final String sessionId;
    public final boolean flag;
    public final long timestamp;
    public final ArrayList<String> removedIds;

    public SentenceResult(boolean accepted, String reason, String sessionId, boolean flag, long timestamp, ArrayList<String> removedIds) {
        this.accepted = accepted;
        this.reason = reason;
        this.sessionId = sessionId;
        this.flag = flag;
        this.timestamp = timestamp;
        this.removedIds = removedIds;
    }
}
