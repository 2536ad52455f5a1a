package unnamed;

/** A translated sentence waiting for the hosted TTS channel, under its item id. */
public final class PendingText {
    public final String itemId;
    public final String text;

    public PendingText(String itemId, String text) {
        this.itemId = itemId;
        this.text = text;
    }
}
