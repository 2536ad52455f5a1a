package unnamed;

/**
 * Separates audio from video. Ordinal order may matter.
 */
public enum MediaKind2 {
    AUDIO,
    VIDEO;
}
