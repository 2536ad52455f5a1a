/*
 * Collects the parts of an HTTP response in public fields and turns them into an HttpResponse in
 * build. Defaults are a code of -1, empty headers, the shared empty body and empty trailers. A
 * builder therefore builds only once code, request, protocol and message have all been given.
 */
package unnamed;

/**
 * Mutable fields of an HttpResponse being built; build() checks that the required ones are set.
 */
public final class ResponseBuilder {
    public final int kind;
    public HttpRequest request;
    public HttpProtocol protocol;
    public int code = -1;
    public String message;
    public HandshakeInfo handshake;
    public SampleWindow headers = new SampleWindow();
    public ResponseBody body = ResponseBody.EMPTY;
    public ConnectionHandle connection;
    public HttpResponse networkResponse;
    public HttpResponse cacheResponse;
    public HttpResponse priorResponse;
    public long sentRequestAtMillis;
    public long receivedResponseAtMillis;
    public Exchange exchange;
    /** The first commit's exchange that read these headers, when it was that one. */
    public ExchangeCodec exchangeCodec;
    public TrailerSource trailers = TrailerSource.EMPTY;

    public ResponseBuilder(int kind) {
        this.kind = kind;
    }

    /**
     * Checks code, request, protocol and message in that order and throws on the first one that is
     * missing. A code of 0 passes, since only negative codes are rejected.
     */
    public HttpResponse build() {
        if (this.code < 0) {
            throw new IllegalStateException("code < 0: " + this.code);
        }
        if (this.request == null) {
            throw new IllegalStateException("request == null");
        }
        if (this.protocol == null) {
            throw new IllegalStateException("protocol == null");
        }
        if (this.message == null) {
            throw new IllegalStateException("message == null");
        }
        return new HttpResponse(this.request, this.protocol, this.message, this.code, this.handshake, this.headers.snapshot(), this.body, this.connection, this.networkResponse, this.cacheResponse, this.priorResponse, this.sentRequestAtMillis, this.receivedResponseAtMillis, this.exchange, this.trailers);
    }
}
