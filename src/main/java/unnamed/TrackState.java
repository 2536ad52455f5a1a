package unnamed;

import java.util.Set;

/**
 * What the audience hears. mode is the chosen track: 1 translated voice with subtitles, 2 subtitles
 * only, 3 the original microphone. degraded is set when a voice track had to fall back to
 * subtitles for the rest of the session; reason and pendingText tell why and which sentence was
 * cut. billing is "byok" or "platform".
 */
public final class TrackState {
    /** The audio output failures (as TranslationAudioOutput and the subtitle publisher name them) that end the voice track. */
    public static final Set<String> BOUNDARY_REASONS = Set.of("invalid-audio-unit", "oversized-audio-unit",
            "backpressure-timeout", "sentence-plan-capacity", "protected-sentence-capacity", "integrated-severe-backlog",
            "subtitle-publish-failed");

    public int mode;
    public final String provider;
    public final String billing;
    public final boolean preserveBacklog;
    public boolean degraded;
    public String reason = "";
    public String pendingText = "";
    /** The subtitle currently shown for the voice track. */
    public String text = "";

    public TrackState(int mode, String provider, String billing, boolean preserveBacklog) {
        this.mode = mode;
        this.provider = provider;
        this.billing = billing;
        this.preserveBacklog = preserveBacklog;
    }

    public final int modeCode() {
        return mode;
    }

    /** The track actually carried: a degraded voice track carries subtitles. */
    public final int route() {
        return mode == 1 && degraded ? 2 : mode;
    }

    /** Falls back to subtitles for the rest of the session. */
    public final void reset() {
        degraded = true;
        pendingText = "";
    }
}
