/*
 * Wraps a Sink, forwards writes and flushes to it, and counts bytes against expectedLength. close
 * succeeds only when the count matches or the length is -1. Any IOException from the delegate is
 * passed through complete before being rethrown, so the exchange learns of the failure. The
 * completed flag lets finishExchange run at most once, whether it is reached from close, flush or
 * write2.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

// 请求体 Sink：限制写入字节数，并在出错或关闭时通知所属交换对象。
public final class FixedLengthSink implements Sink {
    public final ExchangeCodec exchange;
    public final Sink delegate; // 委托的底层 Sink。
    public long bytesWritten; // 已写入字节数，用于校验 expectedLength。
    public final long expectedLength; // 期望写入的字节数，-1 表示未知。
    public boolean closed; // 是否已经 close。
    public boolean firstWrite; // 标记尚未写入过数据。
    public boolean completed; // 是否已经完成通知，防止重复调用。
    public final boolean streamed; // 完成通知时传递的标志。

    public FixedLengthSink(ExchangeCodec exchange, Sink sink, long expectedLength, boolean streamed) {
        this.exchange = exchange;
        this.delegate = sink;
        this.expectedLength = expectedLength;
        this.streamed = streamed;
        // firstWrite starts equal to streamed, so the first-write step in write2 only runs for
        // streamed sinks.
        this.firstWrite = streamed;
    }

    public final void closeDelegate() {
        this.delegate.close();
    }

    @Override
    public final Timeout timeout() {
        return this.delegate.timeout();
    }

    @Override
    public final void close() {
        // A repeated close returns at once, so the length check and completion happen only the
        // first time.
        if (this.closed) {
            return;
        }
        this.closed = true;
        // Example: expectedLength 10 with 10 bytes written closes normally, but with 7 bytes it
        // throws ProtocolException and the delegate is left open.
        if (this.expectedLength == -1 || this.bytesWritten == this.expectedLength) {
            try {
                closeDelegate();
                complete(null);
                return;
            } catch (Exception error) {
                // 底层可能以未声明的方式抛出 IOException。
                if (error instanceof IOException) {
                    // complete returns whatever finishExchange produces, and that exception is the
                    // one thrown.
                    throw throwThrowable(complete((IOException) error));
                }
                throw error;
            }
        }
        throw throwThrowable(new ProtocolException("unexpected end of stream"));
    }

    public final IOException complete(IOException exception) {
        // After the first completion, later exceptions are returned unchanged and the exchange is
        // not notified again.
        if (this.completed) {
            return exception;
        }
        this.completed = true;
        return ExchangeCodec.finishExchange(this.exchange, this.streamed, exception, 4);
    }

    public final void flushDelegate() {
        this.delegate.flush();
    }

    @Override
    public final void flush() {
        try {
            flushDelegate();
        } catch (Exception error) {
            if (error instanceof IOException) {
                throw throwThrowable(complete((IOException) error));
            }
            throw error;
        }
    }

    @Override
    public final String toString() {
        return FixedLengthSink.class.getSimpleName() + "(" + this.delegate + ")";
    }

    @Override
    public final void write2(long count, ByteChunkBuffer buffer2) {
        if (this.closed) {
            // The return stops the write if failIllegalState returns normally.
            RequestHandler2.failIllegalState("closed");
            return;
        }
        // The limit is checked before writing, so an oversized chunk is rejected whole. With
        // expectedLength 100, bytesWritten 90 and count 20, the sum 110 throws ProtocolException
        // and nothing reaches the delegate.
        if (this.expectedLength == -1 || (this.bytesWritten + count) <= this.expectedLength) {
            try {
                if (this.firstWrite) {
                    this.firstWrite = false;
                    // Calling getClass on eventListener throws NullPointerException if the
                    // transmitter or listener is null.
                    this.exchange.transmitter.eventListener.getClass();
                }
                this.delegate.write2(count, buffer2);
                // The count grows only after the delegate accepts the bytes, so a failed write
                // leaves bytesWritten unchanged.
                this.bytesWritten += count;
                return;
            } catch (Exception error) {
                if (error instanceof IOException) {
                    throw throwThrowable(complete((IOException) error));
                }
                throw error;
            }
        }
        throw throwThrowable(new ProtocolException("expected " + this.expectedLength + " bytes but received " + (this.bytesWritten + count)));
    }

    // 在未声明受检异常的方法中抛出受检异常。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwThrowable(Throwable th) throws T {
        // Generic erasure makes the cast a no-op, so the original checked exception propagates as
        // is. Callers write "throw throwThrowable(...)" only to satisfy the compiler.
        throw (T) th;
    }
}
