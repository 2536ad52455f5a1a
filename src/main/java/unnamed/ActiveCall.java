package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

/**
 * One run of a request on the client: connects, sends the request, reads the response head and
 * hands back the response with its body still open. Follows redirects when the client allows it.
 */
public final class ActiveCall {
    public final HttpClient client;
    public final HttpRequest originalRequest;
    public final boolean forWebSocket;
    public final CallTimeout timeout;
    public final CallEvents eventListener = CallEvents.NONE;
    public volatile boolean canceled;
    /** Set by execute(): a call runs once. */
    public boolean started;
    /** Set once the connection is handed over to a stream (ExchangeCodec.detachStream). */
    public boolean executed;
    public boolean finished;
    public boolean detachable = true;
    public boolean streamAttached;
    public boolean streamHeld;
    /** The exchange in progress, so cancel can close its socket. */
    public volatile Exchange connection;
    /** The exchange around it, which counts the bodies; detachStream hands it over to WebSocket frames. */
    public volatile ExchangeCodec exchangeCodec;

    public ActiveCall(HttpClient client, HttpRequest originalRequest, boolean forWebSocket) {
        this.client = client;
        this.originalRequest = originalRequest;
        this.forWebSocket = forWebSocket;
        this.timeout = new CallTimeout(this);
        timeout.timeout(client.callTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    public final HttpResponse execute() throws IOException {
        synchronized (this) {
            if (started) {
                throw new IllegalStateException("Already Executed");
            }
            started = true;
        }
        timeout.enter();
        synchronized (client.dispatcher) {
            client.dispatcher.target.add(this);
        }
        try {
            return getResponseWithInterceptorChain();
        } catch (IOException e) {
            if (timeout.exit()) {
                InterruptedIOException timedOut = new InterruptedIOException("timeout");
                timedOut.initCause(e);
                throw timedOut;
            }
            throw e;
        } finally {
            timeout.exit();
            EglSurfaceSlot.finished(client.dispatcher, null, null, this, 0);
        }
    }

    public final void cancel() {
        if (canceled) {
            return;
        }
        canceled = true;
        Exchange exchange = connection;
        if (exchange != null) {
            exchange.cancel();
        }
    }

    /** Called when the call timeout fires. */
    public final void release() {
        cancel();
    }

    /** Runs the request, following up to 20 redirects when the client allows it. */
    public final HttpResponse getResponseWithInterceptorChain() throws IOException {
        HttpRequest request = originalRequest;
        HttpResponse priorResponse = null;
        for (int followUps = 0; ; followUps++) {
            if (canceled) {
                throw new IOException("Canceled");
            }
            HttpResponse response;
            try {
                response = exchange(request, priorResponse, true);
            } catch (StaleConnectionException stale) {
                // A kept connection the server had already closed; the request goes out once more
                // on a new connection.
                response = exchange(request, priorResponse, false);
            }
            String location = response.headers.get("Location");
            boolean redirect = response.code == 301 || response.code == 302 || response.code == 303
                    || response.code == 307 || response.code == 308;
            if (forWebSocket || !redirect || !client.followRedirects || location == null) {
                return response;
            }
            BodyListener target = BodyListener.parse(resolve(request.url, location));
            if (target == null || (!target.scheme.equals(request.url.scheme) && !client.followSslRedirects)) {
                return response;
            }
            if (followUps >= 20) {
                response.close();
                throw new ProtocolException("Too many follow-up requests: " + (followUps + 1));
            }
            response.close();
            RequestBuilder builder = new RequestBuilder();
            builder.url = target;
            HeaderList followUpHeaders = request.headers;
            // Credentials are not sent on to another host.
            if (!target.host.equals(request.url.host) || target.port != request.url.port || !target.scheme.equals(request.url.scheme)) {
                followUpHeaders = withoutFields(followUpHeaders, "Authorization");
            }
            // 307 and 308 repeat the method and body; the others become a GET without a body.
            if (response.code == 307 || response.code == 308) {
                builder.method = request.method;
                builder.body = request.body;
            } else {
                builder.method = "GET";
                builder.body = null;
                followUpHeaders = withoutFields(followUpHeaders, "Content-Type", "Content-Length", "Transfer-Encoding");
            }
            builder.headers = followUpHeaders.newBuilder();
            request = new HttpRequest(builder);
            priorResponse = response;
        }
    }

    /** Turns a Location value into an absolute URL against base. */
    public static String resolve(BodyListener base, String location) {
        try {
            return java.net.URI.create(base.url).resolve(location.trim()).toString();
        } catch (IllegalArgumentException e) {
            return location;
        }
    }

    public final HttpResponse exchange(HttpRequest request, HttpResponse priorResponse, boolean mayReuse) throws IOException {
        // A pooled connection is only taken for a plain call; an upgrade gets its own socket.
        Exchange exchange = forWebSocket || !mayReuse ? null : client.pool.get(request.url);
        boolean reused = exchange != null;
        if (reused) {
            exchange.cancelHandle = this;
            exchange.state = 0;
        } else {
            // Opens a socket to the URL's host, with TLS for https: the connection planner makes a
            // plan per address and the finder races them, starting another every 250 ms.
            Pipeline finder = new ConnectionFinder(new ConnectionPlanner(this, request.url), Owner.SHARED);
            exchange = new Exchange(this, request.url, finder, finder.primary());
        }
        connection = exchange;
        finished = false;
        if (canceled) {
            exchange.cancel();
            throw new IOException("Canceled");
        }
        // Header fields the request leaves to the client.
        SampleWindow headers = request.headers.newBuilder();
        if (request.header("Host") == null) {
            LiveTranslatorUtils.addHeader(headers, "Host", request.url.hostHeader());
        }
        if (request.body != null) {
            if (request.header("Content-Type") == null && request.body.contentType != null) {
                LiveTranslatorUtils.addHeader(headers, "Content-Type", request.body.contentType.toString());
            }
            if (request.header("Content-Length") == null) {
                LiveTranslatorUtils.addHeader(headers, "Content-Length", Integer.toString(request.body.byteCount));
            }
        } else if (request.method.equals("POST") || request.method.equals("PUT") || request.method.equals("PATCH")) {
            LiveTranslatorUtils.addHeader(headers, "Content-Length", "0");
        }
        if (forWebSocket && request.header("Connection") == null) {
            LiveTranslatorUtils.addHeader(headers, "Connection", "Upgrade");
        }
        boolean transparentGzip = false;
        if (!forWebSocket && request.header("Accept-Encoding") == null && request.header("Range") == null) {
            transparentGzip = true;
            LiveTranslatorUtils.addHeader(headers, "Accept-Encoding", "gzip");
        }
        long sentAt = System.currentTimeMillis();
        // The codec writes and reads; the first commit's exchange counts the bodies and reports
        // their end to this call.
        ExchangeCodec exchangeCodec = new ExchangeCodec(this, exchange.finder, exchange);
        this.exchangeCodec = exchangeCodec;
        try {
            RequestBuilder sent = new RequestBuilder();
            sent.url = request.url;
            sent.method = request.method;
            sent.headers = headers;
            exchange.writeRequestHeaders(new HttpRequest(sent));
            if (request.body != null) {
                ByteChunkBuffer content = new ByteChunkBuffer();
                content.appendBytes(request.body.byteCount, request.body.content);
                FixedLengthSink requestBody = new FixedLengthSink(exchangeCodec,
                        exchange.createSink(request, request.body.byteCount), request.body.byteCount, false);
                requestBody.write2(content.size, content);
                requestBody.close();
            }
            exchange.finishRequest();
            ResponseBuilder builder = exchangeCodec.readResponseHeaders(false);
            builder.request = request;
            builder.priorResponse = priorResponse;
            builder.sentRequestAtMillis = sentAt;
            builder.receivedResponseAtMillis = System.currentTimeMillis();
            HttpResponse head = builder.build();
            if (forWebSocket && head.code == 101) {
                // The socket now carries WebSocket frames; the caller detaches it from the exchange
                // (FrameBuffers(Exchange)).
                return head;
            }
            HeaderList responseHeaders = head.headers;
            boolean gzip = transparentGzip && "gzip".equalsIgnoreCase(responseHeaders.get("Content-Encoding"));
            boolean keepAlive = head.protocol == HttpProtocol.HTTP_1_1
                    && !"close".equalsIgnoreCase(responseHeaders.get("Connection"))
                    && !"close".equalsIgnoreCase(request.header("Connection"));
            if (!keepAlive) {
                exchange.noNewExchanges();
            }
            // The counting source reports the end of the body to exchangeMessageDone, which hands
            // the connection back to the pool or closes it.
            ContentEntry counted = exchangeCodec.openResponseBody(head);
            if (gzip) {
                builder.headers = withoutFields(responseHeaders, "Content-Encoding", "Content-Length").newBuilder();
                builder.body = new ContentEntry(responseHeaders.get("Content-Type"), -1L, new ByteSourceReader(Exchange.gunzip(counted.header)));
            } else {
                builder.body = counted;
            }
            return builder.build();
        } catch (IOException e) {
            exchange.cancel();
            if (canceled) {
                throw new IOException("Canceled", e);
            }
            if (reused && exchange.state < 4) {
                throw new StaleConnectionException(e);
            }
            throw e;
        }
    }

    /** The request failed on a kept connection before any response arrived. */
    public static final class StaleConnectionException extends IOException {
        public StaleConnectionException(IOException cause) {
            super(cause);
        }
    }

    public static HeaderList withoutFields(HeaderList headers, String... names) {
        SampleWindow builder = new SampleWindow();
        outer:
        for (int i = 0; i < headers.size(); i++) {
            for (String name : names) {
                if (headers.name(i).equalsIgnoreCase(name)) {
                    continue outer;
                }
            }
            LiveTranslatorUtils.addHeader(builder, headers.name(i), headers.value(i));
        }
        return builder.snapshot();
    }

    /**
     * Lets the platform adapter that knows this socket turn on session tickets, the host name and
     * ALPN, offering HTTP/1.1 only.
     */
    public static void configureTls(SSLSocket sslSocket, String host) throws IOException {
        CapabilityList platform = AppBootstrap.defaultInstance;
        if (platform == null) {
            return;
        }
        for (Object candidate : platform.enabledChecks) {
            TlsSocketAdapter adapter = (TlsSocketAdapter) candidate;
            if (adapter.isSupported(sslSocket)) {
                byte[] name = HttpProtocol.HTTP_1_1.protocol.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                byte[] packed = new byte[name.length + 1];
                packed[0] = (byte) name.length;
                System.arraycopy(name, 0, packed, 1, name.length);
                try {
                    adapter.configureSocket(sslSocket, host, java.util.Collections.singletonList(HttpProtocol.HTTP_1_1), new ByteString(packed));
                } catch (NoSuchMethodException e) {
                    throw new IOException(e);
                }
                return;
            }
        }
    }

    /**
     * Marks one side of the exchange done; the call finishes once the response side is done. Then
     * the connection goes back to the pool when the body was read to its end and the connection may
     * be kept; otherwise the socket is closed. Returns the failure, if any, for the caller to throw.
     */
    public final IOException exchangeMessageDone(ExchangeCodec exchange, boolean requestDone, boolean responseDone,
            boolean requestHeld, boolean responseHeld, IOException failure) {
        boolean release = false;
        synchronized (this) {
            if ((responseDone || responseHeld) && !finished) {
                finished = true;
                release = true;
            }
        }
        if (release) {
            Exchange codec = (Exchange) exchange.codec;
            if (failure == null && !forWebSocket && codec.state == 6 && !codec.noNewExchanges && !codec.carrier.retired && !canceled) {
                connection = null;
                client.pool.put(codec);
            } else {
                codec.cancel();
            }
        }
        return failure;
    }

    public static String toLoggableString(ActiveCall call) {
        return (call.canceled ? "canceled " : "") + (call.forWebSocket ? "web socket" : "call") + " to " + call.originalRequest.url.redact();
    }
}
