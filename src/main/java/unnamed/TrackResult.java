package unnamed;

/** Whether an audio track operation finished. */
public final class TrackResult {
    public final boolean completed;

    public TrackResult(boolean completed) {
        this.completed = completed;
    }
}
