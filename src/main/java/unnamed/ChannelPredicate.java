package unnamed;

import java.util.function.Predicate;

/**
 * Tests a TranslationChannel of a hosted session. 1 and 4: finished; 2: not configured yet;
 * 3: configured; 5: waiting for a new ticket or reconnect.
 */
public final class ChannelPredicate implements Predicate<TranslationChannel> {
    public final int kind;

    public ChannelPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(TranslationChannel channel) {
        switch (this.kind) {
            case 2:
                return !channel.configured;
            case 3:
                return channel.configured;
            case 5:
                return channel.awaitingTicket;
            default:
                return channel.finished;
        }
    }
}
