/*
 * Forwarding body source that reports the end of the body to the exchange once: normally when the
 * delegate returns -1, or as incomplete if it is closed before then.
 */
package unnamed;

public final class ReadLimitSource extends ForwardingSource {
    public boolean finished;

    public ReadLimitSource(Exchange exchange, BodyListener listener) {
        super(exchange, listener);
    }

    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        // Only a body not yet read to its end is reported as incomplete.
        if (!this.finished) {
            notifyFinished(Exchange.INCOMPLETE_BODY);
        }
        this.closed = true;
    }

    @Override
    public long read(long j, ByteChunkBuffer buffer) {
        buffer.getClass();
        if (!this.closed) {
            // After end of input, later reads answer -1 without touching the delegate.
            if (this.finished) {
                return -1L;
            }
            // The requested count j is passed through to the delegate.
            long read = super.read(j, buffer);
            if (read == -1) {
                this.finished = true;
                notifyFinished(HeaderList.EMPTY);
                return -1L;
            }
            return read;
        }
        RequestHandler2.failIllegalState("closed");
        return 0L;
    }
}
