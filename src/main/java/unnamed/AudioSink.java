package unnamed;

import java.io.IOException;

/**
 * A live session that takes microphone audio. The static helpers tell whether a connection
 * failure or close is worth retrying.
 */
public interface AudioSink {
    /** Sends one chunk of 16 kHz mono PCM16; false when the session no longer takes audio. */
    boolean sendAudio(byte[] audio);

    /** Stops taking audio and lets the last results arrive before the session closes. */
    void finish();

    /** Closes at once. */
    void close();

    /**
     * A failure without a response is retryable when it is an I/O failure; with a response, only
     * statuses 408, 425, 429 and 5xx are.
     */
    static boolean isRetryable(Throwable throwable, Integer statusCode) {
        if (statusCode == null) {
            return throwable instanceof IOException;
        }
        int code = statusCode;
        return code == 408 || code == 425 || code == 429 || code >= 500;
    }

    /** Close codes for a server going away, an abnormal close, a server error or a restart. */
    static boolean closeReason(int code) {
        return code == 1001 || code == 1006 || code == 1011 || code == 1012 || code == 1013 || code == 1014;
    }
}
