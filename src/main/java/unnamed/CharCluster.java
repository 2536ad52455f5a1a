package unnamed;

/**
 * One grapheme cluster of subtitle text, the offset where it ends and its estimated width.
 */
public final class CharCluster {
    public final String text;
    public final int end;
    public final double width;

    public CharCluster(String text, int end, double width) {
        this.text = text;
        this.end = end;
        this.width = width;
    }
}
