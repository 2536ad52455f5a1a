package unnamed;

import java.util.ArrayList;

/**
 * The comment translation budget of one chat client: incoming translations in the last minute
 * (recentTimes), requests in flight, and characters spent, each against its limit.
 */
public final class TranslationLimiter {
    public final Reviewer clock;
    public final ArrayList<Long> recentTimes = new ArrayList<>();
    public final int maxRecentIncoming = 30;
    public final int maxRequests = 3;
    public final int maxChars = 10_000;
    public int inFlight;
    public int charsUsed;

    public TranslationLimiter(Reviewer clock) {
        this.clock = clock;
    }
}
