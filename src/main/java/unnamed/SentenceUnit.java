package unnamed;

/**
 * One translated text unit of a Volc speech-output session: its text, whether the server marked
 * it complete, and (once a sentence boundary arrived) the boundary id it is re-sent under.
 */
public final class SentenceUnit {
    public String text = "";
    public String translation = "";
    public boolean complete;
}
