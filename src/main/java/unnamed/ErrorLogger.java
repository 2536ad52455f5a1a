/*
 * Gathers throw helpers; logWarning is the only method that returns normally. Each of the others
 * throws IllegalArgumentException, IllegalStateException or EOFException, and only EOFException is
 * checked and declared. Callers name the method by meaning, while several methods throw the same
 * type.
 */
package unnamed;

import android.util.Log;
import java.io.EOFException;

/**
 * Throw helpers: each method throws the named exception with the given message, except
 * logWarning, which only writes to the log.
 */
public final class ErrorLogger {
    /**
     * Used only by logWarning.
     */
    private static final String TAG = "LiveTranslator";

    private ErrorLogger() {
    }

    /**
     * Despite its name, log writes nothing and throws IllegalStateException.
     */
    public static void log(String message) {
        throw new IllegalStateException(message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reportError(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failOverlay(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failFull() {
        throw new IllegalArgumentException();
    }

    /**
     * For example, ("count: ", -1, " < 0") gives the message "count: -1 < 0".
     */
    public static void failLongDetails(String prefix, long value, String suffix) {
        throw new IllegalArgumentException(prefix + value + suffix);
    }

    public static void invalidUrl() {
        throw new IllegalArgumentException("请填写有效的 RTMP 或 RTMPS 推流地址，不要包含用户名、密码或片段标记。");
    }

    public static void failIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void failNotOwner(String message) {
        throw new IllegalStateException(message);
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }

    /** A refused request with user text: SessionService.errorMessage shows IllegalArgumentException messages as they are. */
    public static void reject(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void rejectLimit(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * For example, count 5 and capacity 4 give "Invalid number of bytes written: 5. Should be in
     * 0..4".
     */
    public static void failInvalidByteCount(int count, int capacity) {
        throw new IllegalStateException("Invalid number of bytes written: " + count + ". Should be in 0.." + capacity);
    }

    public static void throwIoError(String message) throws EOFException {
        throw new EOFException(message);
    }
}
