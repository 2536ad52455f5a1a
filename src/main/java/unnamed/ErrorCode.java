package unnamed;

/**
 * HTTP/2 error codes used to reset a stream or close a connection; httpCode is the code sent on
 * the wire.
 */
public enum ErrorCode {
    PROTOCOL_ERROR(1),
    REFUSED_STREAM(7),
    CANCEL(8);

    public final int httpCode;

    ErrorCode(int httpCode) {
        this.httpCode = httpCode;
    }
}
