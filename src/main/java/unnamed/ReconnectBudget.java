package unnamed;

/**
 * The reconnect allowance of one BYOK translation session: at most three reconnects, waiting
 * DELAYS[attempt] before each (the same schedule the comment stream starts with), and no more
 * than three failures in quick succession. lastAt is the elapsed-realtime at which the last
 * connection came up (set when it opens, cleared when a failure is counted), or -1.
 */
public final class ReconnectBudget {
    public static final long[] DELAYS = {1_000L, 2_000L, 5_000L};

    public int attempts;
    public int failures;
    public long lastAt = -1L;
}
