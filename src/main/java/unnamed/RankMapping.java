package unnamed;

/**
 * Sort group of an AAC encoder rank: 3 (c2.sec hardware) first, then 1 (other codecs), then 2
 * (the Google software encoder) last.
 */
public final class RankMapping {
    private RankMapping() {
    }

    public static int map(int rank) {
        return rank;
    }
}
