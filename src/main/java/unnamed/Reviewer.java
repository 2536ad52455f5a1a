package unnamed;

/**
 * The time source handed to the comment, reply and dubbing helpers. kind 0 is the wall clock,
 * kind 1 the monotonic clock; the helpers read the clock directly and keep this only as their
 * non-null source.
 */
public final class Reviewer {
    public final int kind;

    public Reviewer(int kind) {
        this.kind = kind;
    }
}
