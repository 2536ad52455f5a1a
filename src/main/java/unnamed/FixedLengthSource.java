/*
 * Wraps a response body of known length so reads stop exactly at the declared byte count. read
 * caps each request at the bytes left and at 8192, and reports finish to the body listener once
 * the count reaches zero. close tries to drain what is left; when it cannot, it marks the exchange
 * as not reusable and reports truncation.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class FixedLengthSource extends ForwardingSource {
    public final Exchange exchange;
    public long remaining;

    public FixedLengthSource(Exchange body, BodyListener delegate, long contentLength) {
        super(body, delegate);
        exchange = body;
        remaining = contentLength;
        // A zero-length body is reported finished before any read.
        if (contentLength == 0L) {
            notifyFinished(HeaderList.EMPTY);
        }
    }

    @Override
    public final void close() {
        if (closed) {
            return;
        }
        if (remaining != 0L) {
            TimeZone timeZone = HttpUtil.defaultTimeZone;
            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
            timeUnit.getClass();
            boolean success = false;
            try {
                success = HttpUtil.discard(this, 100);
            } catch (Exception e) {
                // only I/O failures count as an unsuccessful drain
                if (!(e instanceof IOException)) {
                    throw e;
                }
            }
            // A false result and an IOException both mean the rest was not drained; other
            // exceptions propagate and leave closed unset.
            if (!success) {
                exchange.preventReuse();
                notifyFinished(Exchange.TRUNCATED);
            }
        }
        closed = true;
    }

    @Override
    public final long read(long byteCount, ByteChunkBuffer sink) {
        long bytesRead;
        sink.getClass();
        if (closed) {
            RequestHandler2.failIllegalState("closed");
            return 0L;
        }
        if (remaining == 0L) {
            return -1L;
        }
        // For example, with 10000 bytes left, a 20000-byte request reads at most 8192.
        bytesRead = super.read(Math.min(Math.min(remaining, byteCount), 8192L), sink);
        // End of stream before the count runs out means the body is shorter than declared.
        if (bytesRead == -1L) {
            exchange.preventReuse();
            ProtocolException exception = new ProtocolException("unexpected end of stream");
            notifyFinished(Exchange.TRUNCATED);
            throw sneakyThrow(exception);
        }
        remaining -= bytesRead;
        if (remaining == 0L) {
            notifyFinished(HeaderList.EMPTY);
        }
        return bytesRead;
    }

    // Lets a checked exception pass through an override that declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
