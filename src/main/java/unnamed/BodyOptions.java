package unnamed;

/**
 * Option bits of a sized body.
 */
public final class BodyOptions {
    public final int flags;

    public BodyOptions(int flags) {
        this.flags = flags;
    }
}
