/*
 * Reads a body sent with chunked transfer coding on top of ForwardingSource. Each chunk starts
 * with a hex size line, and read returns at most that many bytes before it parses the next size
 * line. A size of 0 ends the body: trailer headers are read and passed to notifyFinished, and
 * later reads return -1. The chunkSize and hasMoreChunks fields carry this state between calls.
 * close tries to drain any unread rest, and if that fails it stops the exchange from being reused
 * and reports truncated trailers.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.TimeZone;

public final class ChunkedSource extends ForwardingSource {
   public final Exchange exchange;
   /**
    * -1 means no size line has been read yet; 0 means the current chunk's data is used up and the
    * next size line is due.
    */
   public long chunkSize = -1L;
   /**
    * Cleared only when the zero-size last chunk and its trailers have been read; after that read
    * returns -1 and close skips draining.
    */
   public boolean hasMoreChunks = true;

   public ChunkedSource(Exchange exchange, BodyListener delegate) {
      super(exchange, delegate);
      this.exchange = exchange;
   }

   @Override
   public final void close() {
      if (this.closed) {
         return;
      }
      // An unfinished body is drained through HttpUtil.discard(this, 100); a false result or an
      // IOException leaves discarded false, so the exchange takes no new exchanges and the
      // listener gets TRUNCATED_TRAILERS.
      if (this.hasMoreChunks) {
         TimeZone zone = HttpUtil.UTC;
         boolean discarded = false;
         try {
            // lets the IOException that discard may throw be caught below
            if (false) {
               throw (IOException) null;
            }
            discarded = HttpUtil.discard(this, 100);
         } catch (IOException e) {
         }
         if (!discarded) {
            this.exchange.noNewExchanges();
            this.notifyFinished(Exchange.TRUNCATED_TRAILERS);
         }
      }
      this.closed = true;
   }

   @Override
   public final long read(long byteCount, ByteChunkBuffer sink) {
      try {
         Exchange exchange = this.exchange;
         ByteSourceReader protocol = exchange.source;
         if (!this.closed) {
            if (this.hasMoreChunks) {
               long chunkSize = this.chunkSize;
               // The initial state and a used-up chunk both need a new size line before any data
               // can be read.
               if (chunkSize == 0L || chunkSize == -1L) {
                  // a finished chunk is followed by a line ending
                  if (chunkSize != -1L) {
                     protocol.readUtf8LineStrict(Long.MAX_VALUE);
                  }
                  try {
                     ByteSourceReader source = protocol;
                     ByteChunkBuffer buffer = source.buffer;
                     // Scans buffered hex digits without consuming them, so a bad first byte is
                     // reported clearly before parsing; for "1a;ext\r\n" the scan stops at ';'
                     // with index 2, then the parse below yields 26.
                     source.require(1L);
                     int index = 0;
                     while (true) {
                        int next = index + 1;
                        if (!source.request(next)) {
                           break;
                        }
                        byte digit = buffer.getByte(index);
                        // accept 0-9, a-f and A-F
                        if (digit >= 48 && digit <= 57 || digit >= 97 && digit <= 102 || digit >= 65 && digit <= 70) {
                           index = next;
                           continue;
                        }
                        // A non-hex first byte fails at once, e.g. 'x' gives the message ending
                        // "0x78"; the catch below turns the NumberFormatException into a
                        // ProtocolException.
                        if (index == 0) {
                           String hex = Integer.toString(digit, 16);
                           throw new NumberFormatException("Expected leading [0-9a-fA-F] character but was 0x".concat(hex));
                        }
                        break;
                     }
                     this.chunkSize = buffer.readHexadecimalUnsignedLong();
                     String extensions = protocol.readUtf8LineStrict(Long.MAX_VALUE).trim();
                     // After trimming, anything left on the size line must start with ';', e.g. "5
                     // junk" leaves "junk" and is rejected, as is a size that parsed as negative.
                     if (this.chunkSize < 0L || extensions.length() > 0 && !extensions.startsWith(";")) {
                        throw new ProtocolException(
                           "expected chunk size and optional extensions but was \"" + this.chunkSize + extensions + "\""
                        );
                     }
                  } catch (NumberFormatException e) {
                     throw new ProtocolException(e.getMessage());
                  }
                  // The zero-size chunk is the last one, so the trailer headers that follow are
                  // read here and handed to notifyFinished.
                  if (this.chunkSize == 0L) {
                     this.hasMoreChunks = false;
                     this.notifyFinished(exchange.headersReader.readHeaders());
                  }
                  if (!this.hasMoreChunks) {
                     return -1L;
                  }
               }
               // Never reads past the current chunk, and at most byteCount and 8192 bytes per call.
               long read = super.read(Math.min(byteCount, Math.min(8192L, this.chunkSize)), sink);
               // The stream ended inside a chunk, so the exchange is kept from further reuse and
               // the listener is told before the error is thrown.
               if (read == -1L) {
                  exchange.noNewExchanges();
                  ProtocolException proto = new ProtocolException("unexpected end of stream");
                  this.notifyFinished(Exchange.TRUNCATED_TRAILERS);
                  throw proto;
               }
               // Counting down to 0 makes a later call read the next size line; e.g. chunk 20000
               // with large byteCount takes 8192, 8192, then 3616.
               this.chunkSize -= read;
               return read;
            }
            return -1L;
         }
         RequestHandler2.failIllegalState("closed");
         return 0L;
      } catch (Throwable thrown) {
         // rethrows checked exceptions without declaring them
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The unchecked cast to T has no effect at runtime, so the original Throwable propagates
    * unchanged; the RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
