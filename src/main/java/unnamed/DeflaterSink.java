package unnamed;

import java.io.IOException;
import java.util.zip.Deflater;

/**
 * One class serves two modes chosen by the constructor. The two Object fields hold different types
 * in each mode, so every method checks mode before casting them.
 */
public final class DeflaterSink implements Sink {
  // 0: deflates into a buffered sink; 1: request body sink that writes through an exchange.
  public final int mode;
  public final Object deflaterOrCodec;
  public final Object sinkOrTimeout;
  public boolean closed;

  public DeflaterSink(Exchange codec) {
    mode = 1;
    this.deflaterOrCodec = codec;
    // Wraps the transport sink's own timeout so that close() can detach it again.
    sinkOrTimeout = new ForwardingTimeout(codec.sink.sink.timeout());
  }

  public DeflaterSink(ByteChunkBuffer buffer, Deflater deflater) {
    mode = 0;
    BufferedSink sink = new BufferedSink(buffer);
    sinkOrTimeout = sink;
    this.deflaterOrCodec = deflater;
  }

  @Override public void write2(long byteCount, ByteChunkBuffer source) {
    if (mode == 0) {
      Deflater deflater = (Deflater) deflaterOrCodec;
      Preconditions.checkOffsetAndCount(source.size, 0L, byteCount);
      while (byteCount > 0) {
        // Share bytes from the head segment of 'source' with the deflater.
        ByteChunk head = source.head;
        // The count is capped at the bytes left in the head segment, so the int cast cannot
        // overflow. For example, 10000 requested against a full 8192-byte head gives 8192 now and
        // 1808 on the next pass.
        int toDeflate = (int) Math.min(byteCount, head.end - head.start);
        deflater.setInput(head.buffer, head.start, toDeflate);

        // Deflate those bytes into sink.
        deflate(false);

        // Mark those bytes as read.
        source.size -= toDeflate;
        // This is advanced only after deflate(false) returns. That call runs until the deflater
        // needs input, so all toDeflate bytes have been consumed by then.
        head.start += toDeflate;
        if (head.start == head.end) {
          source.head = head.unlink();
          BufferPool.recycle(head);
        }

        byteCount -= toDeflate;
      }
      // Drop the deflater's reference to the last segment's array.
      deflater.setInput(new byte[0], 0, 0);
    } else {
      if (!closed) {
        Preconditions.checkOffsetAndCount(source.size, 0L, byteCount);
        ((Exchange) deflaterOrCodec).sink.write2(byteCount, source);
      } else {
        throw new IllegalStateException("closed");
      }
    }
  }

  /**
   * @param syncFlush If false, this runs the deflater only until it needs input. (Ie. it doesn't
   * finish the stream.) If true, this flushes the deflated input. This completes on a byte
   * boundary, and adds a marker to support that.
   */
  public void deflate(boolean syncFlush) {
    Deflater deflater = (Deflater) deflaterOrCodec;
    BufferedSink sink = (BufferedSink) sinkOrTimeout;
    ByteChunkBuffer buffer = sink.buffer;
    while (true) {
      ByteChunk s = buffer.writableChunk(1);

      int deflated;
      byte[] bytes = s.buffer;
      int pos = s.end;
      // Free space after the segment's end, taking 8192 as the segment capacity.
      int limit = 8192 - pos;
      try {
        if (syncFlush) {
          deflated = deflater.deflate(bytes, pos, limit, Deflater.SYNC_FLUSH);
        } else {
          deflated = deflater.deflate(bytes, pos, limit);
        }
      } catch (IllegalStateException | NullPointerException e) {
        // The deflater fails this way once end() has run. The failure is rethrown as an undeclared
        // IOException.
        throw sneakyThrow(new IOException("Deflater already closed", e));
      }

      if (deflated > 0) {
        s.end += deflated;
        buffer.size += deflated;
        sink.emitCompleteSegments();
      } else if (deflater.needsInput()) {
        if (s.start == s.end) {
          // We allocated a tail segment, but didn't end up needing it. Recycle!
          buffer.head = s.unlink();
          BufferPool.recycle(s);
        }
        return;
      }
    }
  }

  @Override public void flush() {
    if (mode == 0) {
      deflate(true);
      ((BufferedSink) sinkOrTimeout).flush();
      return;
    }
    if (!closed) {
      ((Exchange) deflaterOrCodec).sink.flush();
    }
  }

  @Override public void close() {
    // Closing twice is a no-op.
    if (closed) return;

    if (mode == 0) {
      Deflater deflater = (Deflater) deflaterOrCodec;
      // Finish, end and close even if an earlier step failed; rethrow the first failure.
      Throwable failure;
      try {
        deflater.finish();
        deflate(false);
        failure = null;
      } catch (Throwable e) {
        failure = e;
      }
      try {
        deflater.end();
      } catch (Throwable e) {
        if (failure == null) {
          failure = e;
        }
      }
      try {
        ((BufferedSink) sinkOrTimeout).close();
      } catch (Throwable e) {
        if (failure == null) {
          failure = e;
        }
      }
      // This is set even when a step failed, so a second close does not retry finish, end or
      // close.
      closed = true;
      if (failure != null) {
        throw sneakyThrow(failure);
      }
      return;
    }

    Exchange codec = (Exchange) deflaterOrCodec;
    // This is marked before flushing, so later writes fail even if the flush throws.
    closed = true;
    codec.sink.flush();
    // Detach the wrapped timeout so it no longer applies to this stream.
    ForwardingTimeout timeout = (ForwardingTimeout) sinkOrTimeout;
    Timeout detached = timeout.delegate;
    timeout.delegate = Timeout.NONE;
    detached.clearDeadline();
    detached.clearTimeout();
    codec.state = 3;
  }

  @Override public Timeout timeout() {
    if (mode == 0) {
      // In deflate mode the timeout comes straight from the underlying sink.
      return ((BufferedSink) sinkOrTimeout).sink.timeout();
    }
    return (ForwardingTimeout) sinkOrTimeout;
  }

  @Override public String toString() {
    if (mode == 0) {
      return "DeflaterSink(" + sinkOrTimeout + ")";
    }
    return super.toString();
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
