package unnamed;

/**
 * Shared marker objects told apart by kind and compared by identity: the context keys of jobs (0)
 * and dispatchers (1), the client's default cookie store and protocol (2, which keeps no cookies)
 * and its default specs (3), the initial state of a list node (4), and the socket adapter factory
 * of AlpnSupportProbe (15).
 */
public final class ByteStrings implements ContextKey {
    public static final ByteStrings JOB_KEY = new ByteStrings(0);
    public static final ByteStrings dispatcherKey = new ByteStrings(1);
    public static final ByteStrings DEFAULT = new ByteStrings(2);
    public static final ByteStrings ALTERNATE = new ByteStrings(3);
    public static final ByteStrings INITIAL = new ByteStrings(4);

    public final int kind;

    public ByteStrings(int kind) {
        this.kind = kind;
    }
}
