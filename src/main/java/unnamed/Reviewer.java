package unnamed;

import android.os.SystemClock;

import java.util.function.LongSupplier;

/**
 * The time source handed to the comment, reply, preview and dubbing helpers: kind 0 is the wall
 * clock in epoch milliseconds, kind 1 the monotonic elapsed-realtime clock.
 */
public final class Reviewer implements LongSupplier {
    public final int kind;

    public Reviewer(int kind) {
        this.kind = kind;
    }

    @Override
    public final long getAsLong() {
        return kind == 0 ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
    }
}
