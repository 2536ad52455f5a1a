package unnamed;

/**
 * A membership server answer: body is the parsed JSONObject, or the raw bytes of a non-JSON GET
 * answer; serverTime is the server's Date header in epoch milliseconds, or 0 when absent.
 */
public final class ApiResult {
    public final Object body;
    public final long serverTime;

    public ApiResult(Object body, long serverTime) {
        this.body = body;
        this.serverTime = serverTime;
    }
}
