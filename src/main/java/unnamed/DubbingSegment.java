package unnamed;

/** One sentence queued for dubbing: its request id, its text and the utterance id bound to it. */
public final class DubbingSegment {
    public final String id;
    public final String text;
    public String utteranceId = "";
    public boolean dispatched;
    public boolean hasAudio;

    public DubbingSegment(String id, String text) {
        this.id = id;
        this.text = text;
    }
}
