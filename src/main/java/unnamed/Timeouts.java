package unnamed;

import java.io.Closeable;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Shared helpers of the HTTP client: the GMT time zone, timeout checks and quiet closing. */
public abstract class Timeouts {
    public static final TimeZone UTC = TimeZone.getTimeZone("GMT");
    public static final TimeZone DEFAULT_ZONE = UTC;

    /** Returns duration in milliseconds; fails when negative, too large or rounded to zero. */
    public static int checkDuration(String name, long duration, TimeUnit unit) {
        if (duration < 0) {
            RequestHandler2.failIllegalState(name + " < 0");
        }
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) {
            RequestHandler2.failIllegalArgument(name + " too large");
        }
        if (millis == 0 && duration > 0) {
            RequestHandler2.failIllegalArgument(name + " too small");
        }
        return (int) millis;
    }

    /** Closes closeable, ignoring any failure except an error. */
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (RuntimeException | java.io.IOException ignored) {
        }
    }
}
