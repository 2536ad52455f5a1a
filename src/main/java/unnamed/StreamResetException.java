package unnamed;

import java.io.IOException;

/** Thrown when an HTTP/2 stream was reset, by either peer, with errorCode. */
public final class StreamResetException extends IOException {
    public final ErrorCode errorCode;

    public StreamResetException(ErrorCode errorCode) {
        super("stream was reset: " + errorCode);
        this.errorCode = errorCode;
    }
}
