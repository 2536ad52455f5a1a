/*
 * Static helpers that check durations, copy lists, close resources quietly, scan string ranges and
 * drain a ByteSource under a temporary deadline. discard wraps skipAll and turns an IOException
 * into false. skipAll narrows the source's timeout, drains it, and in its finally block restores
 * the earlier deadline or clears it.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers shared by the HTTP and WebSocket code.
 */
public final class HttpUtil {
    /** HTTP dates are in GMT. */
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT");
    public static final TimeZone UTC = TIME_ZONE;
    public static final TimeZone defaultTimeZone = TIME_ZONE;

    private HttpUtil() {
    }

    /** Returns duration in milliseconds, checking that it is in [0, Integer.MAX_VALUE] and not rounded to 0. */
    public static int checkDuration(String name, long duration, TimeUnit unit) {
        // Negative values throw IllegalStateException; the range checks below throw
        // IllegalArgumentException.
        if (duration < 0L) {
            throw new IllegalStateException(name + " < 0");
        }
        long millis = unit.toMillis(duration);
        if (millis > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " too large");
        }
        // A positive duration that truncates to zero is rejected: 500 microseconds gives toMillis
        // 0, so it throws "too small".
        if (millis == 0L && duration > 0L) {
            throw new IllegalArgumentException(name + " too small");
        }
        return (int) millis;
    }

    public static List immutableList(List list) {
        // Copies into a new ArrayList first, so later changes to the argument do not show through
        // the returned view.
        return Collections.unmodifiableList(new ArrayList(list));
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            // Runtime exceptions propagate; only checked exceptions from close are swallowed.
            closeable.close();
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    public static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (AssertionError e) {
            throw e;
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    /** Index of the first delimiter in [start, end), or end if there is none. */
    public static int delimiterOffset(String text, char delimiter, int start, int end) {
        // For text "a=b" with delimiter '=' and start 0, this returns 1. With no match the result
        // is end, usable as an exclusive bound.
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == delimiter) {
                return i;
            }
        }
        return end;
    }

    public static int delimiterOffset(String text, char delimiter, int start) {
        return delimiterOffset(text, delimiter, start, text.length());
    }

    public static int skipLeadingWhitespace(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c != '\t' && c != '\n' && c != '\f' && c != '\r' && c != ' ') {
                return i;
            }
        }
        return end;
    }

    /**
     * Returns an exclusive end: for " ab " over [0, 4) it gives 3. All-whitespace input returns
     * start, which makes an empty range.
     */
    public static int skipTrailingWhitespace(String text, int start, int end) {
        for (int i = end - 1; i >= start; i--) {
            char c = text.charAt(i);
            if (c != '\t' && c != '\n' && c != '\f' && c != '\r' && c != ' ') {
                return i + 1;
            }
        }
        return start;
    }

    /**
     * Reads source to its end within timeoutMillis. Returns false if that takes too long or the
     * read fails, so the caller won't reuse the connection.
     */
    public static boolean discard(ByteSource source, int timeoutMillis) {
        try {
            return skipAll(source, timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean skipAll(ByteSource source, int duration, TimeUnit unit) throws IOException {
        long now = System.nanoTime();
        Timeout timeout = source.timeout();
        // Long.MAX_VALUE marks that the source had no deadline, so the finally block clears it
        // instead of restoring it.
        long originalDuration = timeout.hasDeadline ? timeout.deadlineNanoTime - now : Long.MAX_VALUE;
        // Takes the earlier of the existing deadline and duration: with 5 s left and duration 100
        // ms, reading stops after 100 ms.
        timeout.deadlineNanoTime(now + Math.min(originalDuration, unit.toNanos(duration)));
        try {
            ByteChunkBuffer skipBuffer = new ByteChunkBuffer();
            while (source.read(8192L, skipBuffer) != -1L) {
                skipBuffer.skip(skipBuffer.size);
            }
            return true;
        } catch (Exception e) {
            // A read that ran past the deadline means the rest was not skipped in time.
            if (e instanceof java.io.InterruptedIOException) {
                return false;
            }
            // Other exceptions are rethrown unwrapped; an IOException reaches discard, which
            // returns false.
            throw sneakyThrow(e);
        } finally {
            if (originalDuration == Long.MAX_VALUE) {
                timeout.clearDeadline();
            } else {
                // Measured from the same start time now, so the original deadline is restored
                // exactly.
                timeout.deadlineNanoTime(now + originalDuration);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
