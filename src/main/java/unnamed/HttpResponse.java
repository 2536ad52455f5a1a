/*
 * Holds one response: its request, protocol, status, headers, body, the linked network, cache and
 * prior responses, and send and receive times. The success flag is computed once from the code in
 * the constructor. newBuilder copies every field into a builder for deriving a changed response.
 * close only closes the body, so the owner of a response closes it when done with the body.
 */
package unnamed;

import java.io.Closeable;

public final class HttpResponse implements Closeable {
    public final HttpRequest request;
    public final HttpProtocol protocol;
    public final String message;
    public final int code;
    public final HandshakeInfo handshake;
    public final HeaderList headers;
    public final ResponseBody body;
    public final ConnectionHandle connection;
    public final HttpResponse networkResponse;
    public final HttpResponse cacheResponse;
    public final HttpResponse priorResponse;
    public final long sentRequestAtMillis;
    public final long receivedResponseAtMillis;
    public final Exchange exchange;
    public final TrailerSource trailers;
    /** True if the code is in [200, 300). */
    public final boolean successful;

    public HttpResponse(HttpRequest request, HttpProtocol protocol, String message, int code, HandshakeInfo handshake, HeaderList headers, ResponseBody body, ConnectionHandle connection, HttpResponse networkResponse, HttpResponse cacheResponse, HttpResponse priorResponse, long sentRequestAtMillis, long receivedResponseAtMillis, Exchange exchange, TrailerSource trailers) {
        this.request = request;
        this.protocol = protocol;
        this.message = message;
        this.code = code;
        this.handshake = handshake;
        this.headers = headers;
        this.body = body;
        this.connection = connection;
        this.networkResponse = networkResponse;
        this.cacheResponse = cacheResponse;
        this.priorResponse = priorResponse;
        this.sentRequestAtMillis = sentRequestAtMillis;
        this.receivedResponseAtMillis = receivedResponseAtMillis;
        this.exchange = exchange;
        this.trailers = trailers;
        // For example, 204 gives true, while 304 and 199 give false.
        this.successful = 200 <= code && code < 300;
    }

    /** Returns a builder initialised from this response. */
    public final ResponseBuilder newBuilder() {
        // Builder defaults (code -1, empty body and trailers) are set first, then overwritten
        // below with this response's values.
        ResponseBuilder builder = new ResponseBuilder(0);
        builder.code = -1;
        builder.body = ResponseBody.EMPTY;
        builder.trailers = TrailerSource.EMPTY;
        builder.request = request;
        builder.protocol = protocol;
        builder.code = code;
        builder.message = message;
        builder.handshake = handshake;
        builder.headers = headers.newBuilder();
        // Body, connection, exchange and linked responses are assigned by reference, so the
        // builder and this response share the same objects.
        builder.body = body;
        builder.connection = connection;
        builder.networkResponse = networkResponse;
        builder.cacheResponse = cacheResponse;
        builder.priorResponse = priorResponse;
        builder.sentRequestAtMillis = sentRequestAtMillis;
        builder.receivedResponseAtMillis = receivedResponseAtMillis;
        builder.exchange = exchange;
        builder.trailers = trailers;
        return builder;
    }

    @Override
    public final void close() {
        body.close();
    }

    @Override
    public final String toString() {
        // Reads request.url, so request must be non-null for this to succeed.
        return "Response{protocol=" + protocol + ", code=" + code + ", message=" + message + ", url=" + request.url + "}";
    }
}
