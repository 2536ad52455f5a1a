/*
 * Wraps an exchange's underlying byte source so reads pass straight through while its timeout is
 * exposed via a ForwardingTimeout. An I/O error during a read cancels the exchange and finishes it
 * with the CANCELED trailers. notifyFinished moves the exchange from state 5 to 6 once and
 * detaches the timeout.
 */
package unnamed;

import java.io.IOException;

public abstract class ForwardingSource implements ByteSource {
    public final BodyListener callback;
    public final Exchange connection;
    public boolean closed;
    public final ForwardingTimeout timeout;

    public ForwardingSource(Exchange connection, BodyListener callback) {
        this.connection = connection;
        this.callback = callback;
        this.timeout = new ForwardingTimeout(((ByteSourceReader) connection.source).source.timeout());
    }

    public final void notifyFinished(HeaderList trailers) {
        // Calling getClass makes a null trailers argument fail with a NullPointerException before
        // any state changes.
        trailers.getClass();
        Exchange exchange = this.connection;
        int i = exchange.state;
        // State 6 means already finished, so a repeat call returns without touching the timeout;
        // any state other than 5 or 6 throws.
        if (i == 6) {
            return;
        }
        if (i != 5) {
            throw new IllegalStateException("state: " + exchange.state);
        }
        // Detach the timeout from the underlying source
        ForwardingTimeout sourceTimeout = this.timeout;
        Timeout timeout = sourceTimeout.delegate;
        sourceTimeout.delegate = Timeout.NONE;
        timeout.clearDeadline();
        timeout.clearTimeout();
        exchange.state = 6;
        // Trailers would go to the client's cookie store, but the only store a client has
        // (ByteStrings.DEFAULT) keeps no cookies, so they are not handed on.
    }

    @Override
    public final Timeout timeout() {
        return this.timeout;
    }

    @Override
    public long read(long bytesRead, ByteChunkBuffer sink) {
        try {
            Exchange connection = this.connection;
            sink.getClass();
            try {
                if (false) {
                    throw (IOException) null;
                }
                return ((ByteSourceReader) connection.source).read(bytesRead, sink);
            } catch (IOException e) {
                // The exchange is cancelled first, then finished with the CANCELED trailers, and
                // only then is the original error rethrown to the caller.
                connection.cancelHandle.cancel();
                notifyFinished(Exchange.CANCELED);
                throw e;
            }
        }
        catch(Throwable exception)
        {
            throw ForwardingSource.rethrowUnchecked(exception);
        }
    }

    /**
     * Throws the given throwable unchanged while letting read avoid declaring IOException, since
     * the cast to T is unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
}
