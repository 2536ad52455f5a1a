package unnamed;

/** A protected run of text [start, end) that a subtitle line break may not cut. */
public final class TextSpan {
    public final int start;
    public final int end;

    public TextSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
