package unnamed;

/**
 * One reply preview. state: 1 previewed, 2 sending, 3 sent, 4 failed or expired.
 */
public final class CacheEntry {
    public final String previewId;
    /** The comment this reply answers. */
    public final String sourceMessageId;
    /** The reply as the streamer wrote it (Chinese). */
    public final String sourceText;
    /** The reply in the viewer's language, as it will be sent. */
    public final String translatedText;
    public final boolean requiresReview;
    public final long expiresAt;
    /** The safety review, as JSON text. */
    public final String safety;
    public int state = 1;

    public CacheEntry(String previewId, String sourceMessageId, String sourceText, String translatedText,
                      boolean requiresReview, long expiresAt, String safety) {
        this.previewId = previewId;
        this.sourceMessageId = sourceMessageId;
        this.sourceText = sourceText;
        this.translatedText = translatedText;
        this.requiresReview = requiresReview;
        this.expiresAt = expiresAt;
        this.safety = safety;
    }
}
