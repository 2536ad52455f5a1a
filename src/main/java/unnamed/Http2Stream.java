package unnamed;

import java.io.IOException;

/**
 * One HTTP/2 stream of a Connection: its received bytes (source), its bytes to send (sink), and
 * its send window. State is guarded by this stream's monitor; waiters are woken with notifyAll.
 */
public final class Http2Stream {
    public final int id;
    public final Connection connection;
    // Bytes this stream's reader consumed, and how many of them were returned to the peer.
    public final WindowCounter readBytes;
    // Bytes sent in DATA frames, and the most the peer allows (its window).
    public long bytesSent;
    public long windowSize;
    public final PipeSource source;
    public final StreamSink sink;
    public final AsyncTimeout readTimeout = new StreamTimeout();
    public final AsyncTimeout writeTimeout = new StreamTimeout();
    private ErrorCode errorCode;
    public IOException errorException;

    public Http2Stream(int id, Connection connection, boolean outFinished, boolean inFinished) {
        this.id = id;
        this.connection = connection;
        this.readBytes = new WindowCounter(id);
        this.windowSize = connection.peerSettings.getInitialWindowSize();
        this.source = new PipeSource(this, connection.localSettings.getInitialWindowSize(), inFinished);
        this.sink = new StreamSink(this, outFinished);
    }

    public final synchronized ErrorCode errorCode() {
        return this.errorCode;
    }

    /** True until the stream is reset, or both directions are done. */
    public final synchronized boolean isOpen() {
        if (this.errorCode != null) {
            return false;
        }
        return !((this.source.finished || this.source.closed) && (this.sink.outFinished || this.sink.closed));
    }

    /** Resets the stream: records the code, wakes waiters and sends RST_STREAM to the peer. */
    public final void close(ErrorCode rstStatusCode, IOException errorException) throws IOException {
        if (closeInternal(rstStatusCode, errorException)) {
            this.connection.writeSynReset(this.id, rstStatusCode);
        }
    }

    /** Like close, but the RST_STREAM is written later on the connection's writer queue. */
    public final void closeLater(ErrorCode errorCode) {
        if (closeInternal(errorCode, null)) {
            this.connection.writeSynResetLater(this.id, errorCode);
        }
    }

    private boolean closeInternal(ErrorCode errorCode, IOException errorException) {
        synchronized (this) {
            if (this.errorCode != null) {
                return false;
            }
            this.errorCode = errorCode;
            this.errorException = errorException;
            notifyAll();
            // Both directions already done: nothing for the peer to learn.
            if (this.source.finished && this.sink.outFinished) {
                return false;
            }
        }
        this.connection.removeStream(this.id);
        return true;
    }

    /**
     * Called when the reader or writer side closes: a reader that gave up before the peer
     * finished cancels the stream; a stream done both ways leaves the connection.
     */
    public final void cancelStreamIfNecessary() {
        boolean cancel;
        boolean open;
        synchronized (this) {
            cancel = !this.source.finished && this.source.closed && (this.sink.outFinished || this.sink.closed);
            open = isOpen();
        }
        if (cancel) {
            try {
                close(ErrorCode.CANCEL, null);
            } catch (IOException e) {
                throw rethrow(e);
            }
        } else if (!open) {
            this.connection.removeStream(this.id);
        }
    }

    /** After the sink closed and the connection was flushed: the same check as cancelStreamIfNecessary. */
    public final void flushWrites() {
        cancelStreamIfNecessary();
    }

    /**
     * Called under this stream's lock before sending: fails if the sink was closed or finished, or
     * the stream was reset (with the reset's own exception when there is one).
     */
    public final void awaitWindow() {
        IOException failure = null;
        if (this.sink.closed) {
            failure = new IOException("stream closed");
        } else if (this.sink.outFinished) {
            failure = new IOException("stream finished");
        } else if (this.errorCode != null) {
            failure = this.errorException != null ? this.errorException : new StreamResetException(this.errorCode);
        }
        if (failure != null) {
            throw rethrow(failure);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** A read or write that takes too long cancels the stream and pings the connection. */
    final class StreamTimeout extends AsyncTimeout {
        @Override
        public void timedOut() {
            closeLater(ErrorCode.CANCEL);
            connection.sendDegradedPingLater();
        }

        @Override
        public IOException newTimeoutException(IOException cause) {
            java.net.SocketTimeoutException exception = new java.net.SocketTimeoutException("timeout");
            if (cause != null) {
                exception.initCause(cause);
            }
            return exception;
        }
    }
}
