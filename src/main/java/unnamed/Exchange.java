package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

/**
 * The HTTP/1.1 codec of one connection: writes a request and reads its response on a connected
 * socket. The body sources report to it when the body ends; state 5 means the response body is
 * being read and 6 that the exchange is done.
 */
public class Exchange implements RequestCodec, ConnectionHandle {
    /** Trailers handed on when a body ends early. */
    public static final HeaderList CANCELED = new HeaderList(new String[]{"Response-Body", "Canceled"});
    public static final HeaderList INCOMPLETE_BODY = new HeaderList(new String[]{"Response-Body", "Incomplete"});
    public static final HeaderList TRUNCATED = new HeaderList(new String[]{"Response-Body", "Truncated"});
    public static final HeaderList TRUNCATED_TRAILERS = TRUNCATED;

    public ActiveCall cancelHandle;
    public final BodyListener url;
    /** The finder that connected the socket, and the pooled connection it gave. */
    public final Pipeline finder;
    public final Response carrier;
    /** When the exchange went back to the pool, on the System.nanoTime clock. */
    public long idleAtNanos;
    public final Socket socket;
    public final OutputStream output;
    public final BufferedSink sink;
    public final ByteSourceReader source;
    public final LimitedSource headersReader;
    /** The TLS handshake of an https connection, null for http. */
    public HandshakeInfo handshake;
    public int state;
    public boolean noNewExchanges;

    public Exchange(ActiveCall call, BodyListener url, Pipeline finder, Response carrier) throws IOException {
        this.cancelHandle = call;
        this.url = url;
        this.finder = finder;
        this.carrier = carrier;
        this.socket = carrier.socket;
        this.output = socket.getOutputStream();
        EglSurfaceSlot holder = new EglSurfaceSlot(socket);
        this.sink = new BufferedSink(new SocketSink(holder));
        this.source = new ByteSourceReader(new SocketSource(holder));
        this.headersReader = new LimitedSource(source);
        if (socket instanceof javax.net.ssl.SSLSocket) {
            this.handshake = TranslationRouteUtils.handshakeOf(((javax.net.ssl.SSLSocket) socket).getSession());
        }
    }

    /** The connection takes no further exchanges. */
    public final void noNewExchanges() {
        noNewExchanges = true;
    }

    public final void preventReuse() {
        noNewExchanges = true;
    }

    @Override
    public final void cancel() {
        HttpUtil.closeQuietly(socket);
    }

    @Override
    public final Sink getSink() {
        return sink;
    }

    @Override
    public final ByteSource getSource() {
        return source;
    }

    @Override
    public final ConnectionHandle connection() {
        return this;
    }

    @Override
    public final Trailers trailers() {
        return carrier;
    }

    @Override
    public final boolean isConnected() {
        return !socket.isClosed();
    }

    public final ByteSourceReader source() {
        return source;
    }

    public final BufferedSink sink() {
        return sink;
    }

    /** Writes the request line and the header fields; the body goes through createSink. */
    @Override
    public final void writeRequestHeaders(HttpRequest request) throws IOException {
        HeaderList headers = request.headers;
        StringBuilder head = new StringBuilder();
        head.append(request.method).append(' ').append(request.url.target).append(" HTTP/1.1\r\n");
        for (int i = 0; i < headers.size(); i++) {
            head.append(headers.name(i)).append(": ").append(headers.value(i)).append("\r\n");
        }
        head.append("\r\n");
        output.write(head.toString().getBytes(StandardCharsets.UTF_8));
        state = 1;
    }

    /** The request body goes straight to the socket; closing it leaves the socket open. */
    @Override
    public final Sink createSink(HttpRequest request, long contentLength) {
        Sink socketSink = sink.sink;
        return new Sink() {
            @Override
            public Timeout timeout() {
                return socketSink.timeout();
            }

            @Override
            public void write2(long byteCount, ByteChunkBuffer source) {
                socketSink.write2(byteCount, source);
            }

            @Override
            public void flush() {
                socketSink.flush();
            }

            @Override
            public void close() {
                socketSink.flush();
            }
        };
    }

    @Override
    public final void flushRequest() {
        sink.sink.flush();
    }

    @Override
    public final void finishRequest() {
        sink.sink.flush();
        state = 3;
    }

    /** Reads the status line and header fields, skipping any 100 Continue. */
    @Override
    public final ResponseBuilder readResponseHeaders(boolean expectContinue) throws IOException {
        // Each response gets the full 256 KiB header budget, also on a reused connection.
        headersReader.remaining = 262144;
        while (true) {
            String line = source.readUtf8LineStrict(Long.MAX_VALUE);
            if (!line.startsWith("HTTP/1.") || line.length() < 12 || line.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: " + line);
            }
            HttpProtocol protocol = line.charAt(7) == '0' ? HttpProtocol.HTTP_1_0 : HttpProtocol.HTTP_1_1;
            int code;
            try {
                code = Integer.parseInt(line.substring(9, 12));
            } catch (NumberFormatException e) {
                throw new ProtocolException("Unexpected status line: " + line);
            }
            String message = line.length() > 13 ? line.substring(13) : "";
            HeaderList headers = headersReader.readHeaders();
            if (code != 100) {
                state = 4;
                ResponseBuilder builder = new ResponseBuilder(0);
                builder.protocol = protocol;
                builder.code = code;
                builder.message = message;
                builder.headers = headers.newBuilder();
                builder.handshake = handshake;
                builder.exchange = this;
                return builder;
            }
        }
    }

    @Override
    public final long contentLength(HttpResponse response) {
        return contentLength(response.request, response.code, response.headers);
    }

    /**
     * Opens the body source the response headers call for: empty, chunked, fixed length or read to
     * the end of the stream.
     */
    @Override
    public final ByteSource openRequestBody(HttpResponse response) {
        state = 5;
        HttpRequest request = response.request;
        HeaderList headers = response.headers;
        ByteSource body;
        long length = contentLength(request, response.code, headers);
        if (length == 0L) {
            body = new FixedLengthSource(this, request.url, 0L);
        } else if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            body = new ChunkedSource(this, request.url);
        } else if (length != -1L) {
            body = new FixedLengthSource(this, request.url, length);
        } else {
            noNewExchanges();
            body = new ReadLimitSource(this, request.url);
        }
        return body;
    }

    /** -1 when the length is unknown. */
    public static long contentLength(HttpRequest request, int code, HeaderList headers) {
        if (request.method.equals("HEAD") || (code >= 100 && code < 200) || code == 204 || code == 304) {
            return 0L;
        }
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
            return -1L;
        }
        String value = headers.get("Content-Length");
        if (value == null) {
            return -1L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /** Inflates a gzip body the client asked for. */
    public static ByteSource gunzip(ByteSourceReader compressed) throws IOException {
        skipGzipHeader(compressed);
        return new InflaterSource(compressed, new Inflater(true));
    }

    /** Reads past the gzip member header (RFC 1952), leaving the deflate data. */
    public static void skipGzipHeader(ByteSourceReader source) throws IOException {
        source.require(10L);
        if (source.readByte() != (byte) 0x1f || source.readByte() != (byte) 0x8b || source.readByte() != 8) {
            throw new IOException("not gzip");
        }
        int flags = source.readByte() & 0xff;
        source.skip(6L);
        if ((flags & 4) != 0) {
            int extraLength = (source.readByte() & 0xff) | (source.readByte() & 0xff) << 8;
            source.skip(extraLength);
        }
        if ((flags & 8) != 0) {
            while (source.readByte() != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (source.readByte() != 0) {
            }
        }
        if ((flags & 2) != 0) {
            source.skip(2L);
        }
    }
}
