/*
 * Drives one request/response exchange over a RequestCodec. It opens response bodies and reads
 * headers through the codec; on any IOException it marks itself closed and reports the failure to
 * the connection before rethrowing. detachStream hands the connection over to a raw stream once,
 * and finishExchange turns completion flags into the call's exchangeMessageDone bookkeeping.
 */
package unnamed;

import java.io.IOException;
import java.net.SocketException;

public final class ExchangeCodec {
    public final ActiveCall transmitter;
    public final Pipeline finder;
    public boolean closed;
    public final RequestCodec codec;

    public final Response connectionOrNull() {
        // The codec's trailers object doubles as the connection; anything other than a Response
        // means there is no connection, which ends in failIllegalState.
        Trailers carrier = this.codec.trailers();
        Response connection;
        if (carrier instanceof Response) {
            connection = (Response) carrier;
        } else {
            connection = null;
        }
        if (connection != null) {
            return connection;
        }
        RequestHandler2.failIllegalState("no connection for CONNECT tunnels");
        return null;
    }

    public final ContentEntry openResponseBody(HttpResponse httpResponse) throws IOException {
        try {
            String contentType = httpResponse.headers.get("Content-Type");
            if (contentType == null) {
                contentType = null;
            }
            // The body is wrapped in a CountingSource tied to this exchange and the codec's
            // content length. The content type is null when the header is missing.
            long contentLength = this.codec.contentLength(httpResponse);
            ByteSource byteSource = this.codec.openRequestBody(httpResponse);
            CountingSource countingSource = new CountingSource(this, byteSource, contentLength, false);
            return new ContentEntry(contentType, contentLength, new ByteSourceReader(countingSource));
        }
        catch (IOException iOException) {
            // The failure is recorded through trackFailure before rethrowing, so the connection
            // hears of the error as well as the caller.
            this.transmitter.eventListener.getClass();
            this.trackFailure(iOException);
            throw iOException;
        }
    }

    public final ResponseBuilder readResponseHeaders(boolean expectContinue) throws IOException {
        try {
            ResponseBuilder responseBuilder = this.codec.readResponseHeaders(expectContinue);
            // A null builder is passed through as is; a non-null one is tagged with this exchange
            // before it is returned.
            if (responseBuilder != null) {
                responseBuilder.exchangeCodec = this;
                return responseBuilder;
            }
            return responseBuilder;
        }
        catch (IOException iOException) {
            this.transmitter.eventListener.getClass();
            this.trackFailure(iOException);
            throw iOException;
        }
    }

    public final void trackFailure(IOException iOException) {
        // closed is set before the connection's onFailure runs.
        this.closed = true;
        this.codec.trailers().onFailure(this.transmitter, iOException);
    }

    public final FrameBuffers detachStream() throws SocketException {
        ActiveCall call = this.transmitter;
        // The executed flag makes detaching a one-time step; a second call goes to
        // failIllegalState. The timeout is exited before the lock is taken.
        if (!call.executed) {
            call.executed = true;
            call.timeout.exit();
            // Under the call's lock, detaching needs a connection, no attached or held stream, an
            // unfinished call and detachable still true; each miss throws. Success marks the
            // stream as attached and held and clears detachable.
            synchronized (call) {
                if (call.connection == null) {
                    throw new IllegalStateException("Check failed.");
                }
                if (call.streamAttached || call.streamHeld) {
                    throw new IllegalStateException("Check failed.");
                }
                if (call.finished) {
                    throw new IllegalStateException("Check failed.");
                }
                if (!call.detachable) {
                    throw new IllegalStateException("Check failed.");
                }
                call.detachable = false;
                call.streamAttached = true;
                call.streamHeld = true;
            }
            Trailers carrier = this.codec.trailers();
            carrier.getClass();
            Response connection = (Response) carrier;
            // SO_TIMEOUT 0 disables read timeouts on the socket before it is marked in use and
            // wrapped in FrameBuffers.
            connection.socket.setSoTimeout(0);
            connection.markInUse();
            return new FrameBuffers(this);
        }
        RequestHandler2.failIllegalState("Check failed.");
        return null;
    }

    public ExchangeCodec(ActiveCall activeCall, Pipeline pipeline, RequestCodec requestCodec) {
        pipeline.getClass();
        this.transmitter = activeCall;
        this.finder = pipeline;
        this.codec = requestCodec;
    }

    public static IOException finishExchange(ExchangeCodec exchangeCodec, boolean bl, IOException iOException, int flags) {
        // Bit 4 set means the response side is not finished, and bit 8 set means the request side
        // is not finished; flags 0 marks both sides done.
        int responseDone = (flags & 4) != 0 ? 0 : 1;
        int requestDone = (flags & 8) != 0 ? 0 : 1;
        if (iOException != null) {
            exchangeCodec.trackFailure(iOException);
        }
        if (requestDone != 0) {
            CallEvents callEvents = exchangeCodec.transmitter.eventListener;
            if (iOException != null) {
                callEvents.getClass();
            } else {
                callEvents.getClass();
            }
        }
        if (responseDone != 0) {
            CallEvents callEvents = exchangeCodec.transmitter.eventListener;
            if (iOException != null) {
                callEvents.getClass();
            } else {
                callEvents.getClass();
            }
        }
        // With both sides done, bl false makes the first two flags true and bl true makes the last
        // two true, so bl routes completion to one pair of flags.
        return exchangeCodec.transmitter.exchangeMessageDone(exchangeCodec, requestDone != 0 && !bl, responseDone != 0 && !bl, responseDone != 0 && bl, requestDone != 0 && bl, iOException);
    }
}
