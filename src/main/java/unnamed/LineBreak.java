package unnamed;

/**
 * A place where a subtitle line may break.
 */
public final class LineBreak {
    public final int position;

    public LineBreak(int position) {
        this.position = position;
    }
}
