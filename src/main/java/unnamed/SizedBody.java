package unnamed;

/**
 * A body of known length read from source, under a name, with its options and the hooks told
 * about its progress.
 */
public final class SizedBody {
    public final String name;
    public final long length;
    public final BodyOptions options;
    public final BufferedSource source;
    public final BodyHooks hooks;

    public SizedBody(String name, long length, BodyOptions options, BufferedSource source, BodyHooks hooks) {
        this.name = name;
        this.length = length;
        this.options = options;
        this.source = source;
        this.hooks = hooks;
    }
}
