/*
 * Wraps a byte source and counts the bytes read against an expected length. It reports the end of
 * the exchange once, through complete, which calls ExchangeCodec.finishExchange. Completion comes
 * at end of stream, when the count reaches the expected length, on close, or on any IOException,
 * which is rethrown unchecked after passing through finishExchange. A zero expected length
 * completes in the constructor.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

public final class CountingSource
implements ByteSource {
    public final ByteSource source;
    /**
     * A value of -1 means the length is unknown, so no overflow check is made.
     */
    public final long expectedLength;
    public final ExchangeCodec exchange;
    public final boolean isRequest;
    public long bytesRead;
    public boolean firstRead;
    public boolean completed;
    public boolean closed;

    public CountingSource(ExchangeCodec exchange, ByteSource byteSource, long l, boolean bl) {
        byteSource.getClass();
        this.exchange = exchange;
        source = byteSource;
        expectedLength = l;
        isRequest = bl;
        firstRead = true;
        if (l == 0L) {
            complete(null);
        }
    }

    public final void closeSource() throws IOException {
        source.close();
    }

    /**
     * Only the first call finishes the exchange. Later calls return the given exception unchanged,
     * or null.
     */
    public final IOException complete(IOException iOException) {
        if (completed) {
            return iOException;
        }
        completed = true;
        if (iOException == null && firstRead) {
            firstRead = false;
            exchange.transmitter.eventListener.getClass();
        }
        return ExchangeCodec.finishExchange(exchange, isRequest, iOException, 8);
    }

    @Override
    public final void close() {
        // Guards against closing twice. If closing the source fails, the error still finishes the
        // exchange.
        if (closed) return;
        closed = true;
        try {
            closeSource();
            complete(null);
        }
        catch (IOException iOException) {
            IOException error = complete(iOException);
            error.getClass();
            throw sneakyThrow(error);
        }
    }

    @Override
    public final Timeout timeout() {
        return source.timeout();
    }

    @Override
    public final long read(long byteCount, ByteChunkBuffer buffer2) {
        buffer2.getClass();
        // Reads after close fail through failIllegalState.
        if (closed) {
            RequestHandler2.failIllegalState("closed");
            return 0L;
        }
        try {
            long result = source.read(byteCount, buffer2);
            // The first-read flag is cleared by the first read and also by a successful
            // completion.
            if (firstRead) {
                firstRead = false;
                exchange.transmitter.eventListener.getClass();
            }
            if (result == -1L) {
                complete(null);
                return -1L;
            }
            // Example: with 100 bytes expected, reads of 60 and then 50 give a total of 110. This
            // throws ProtocolException, which goes through complete.
            long total = bytesRead + result;
            long l = expectedLength;
            if (l != -1L && total > l) throw new ProtocolException("expected " + expectedLength + " bytes but received " + total);
            bytesRead = total;
            if (total == l) {
                complete(null);
            }
            return result;
        }
        catch (IOException iOException) {
            IOException error = complete(iOException);
            error.getClass();
            throw sneakyThrow(error);
        }
    }

    @Override
    public final String toString() {
        return CountingSource.class.getSimpleName() + "(" + source + ")";
    }

    // Rethrows a checked exception from methods that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
