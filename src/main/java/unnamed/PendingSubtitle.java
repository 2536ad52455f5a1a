package unnamed;

/**
 * A subtitle waiting for its audio to be played: it is due once the playback head reaches
 * position, the byte count written when its audio went out.
 */
public final class PendingSubtitle {
    public final String subtitleId;
    public final long position;
    public final long generation;

    public PendingSubtitle(String subtitleId, long position, long generation) {
        this.subtitleId = subtitleId;
        this.position = position;
        this.generation = generation;
    }
}
