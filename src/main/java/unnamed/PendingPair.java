package unnamed;

/** The two halves of one PairBuffer entry, as far as they have arrived, and its deadline. */
public final class PendingPair {
    public final long firstKey;
    public final long secondKey;
    public final long expiresAt;
    public boolean hasFirst;
    public boolean hasSecond;
    public String firstText = "";
    public String secondText = "";

    public PendingPair(long firstKey, long secondKey, long expiresAt) {
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.expiresAt = expiresAt;
    }
}
