package unnamed;

/**
 * An HTTP request: URL, method, header fields and an optional body. Built from a RequestBuilder.
 */
public final class HttpRequest {
    public final BodyListener url;
    public final String method;
    public final HeaderList headers;
    public final RequestBody body;

    public HttpRequest(RequestBuilder builder) {
        if (builder.url == null) {
            throw new IllegalStateException("url == null");
        }
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers.snapshot();
        this.body = builder.body;
    }

    public final String header(String name) {
        return headers.get(name);
    }

    @Override
    public final String toString() {
        return "Request{method=" + method + ", url=" + url + "}";
    }
}
