package unnamed;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Drops what has aged out, chosen by kind: 0 a reply time older than the one-minute rate window;
 * 3 a seen-comment key and 4 a sent-reply digest older than ten minutes; 5 a pending auto-reply
 * slot older than five minutes, the life of a reply preview.
 */
public final class ExpiryFilter implements Predicate {
    public final int kind;
    public final long now;

    public ExpiryFilter(int kind, long now) {
        this.kind = kind;
        this.now = now;
    }

    @Override
    public boolean test(Object item) {
        switch (kind) {
            case 0:
                return now - (Long) item >= 60000L;
            case 3:
            case 4:
                return now - (Long) ((Map.Entry) item).getValue() >= 600000L;
            default:
                return now - ((NodeHolder) ((Map.Entry) item).getValue()).node.expiresAt >= 300000L;
        }
    }
}
