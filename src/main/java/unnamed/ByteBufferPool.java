/*
 * Pool hooks for ByteBuffers of one fixed capacity, either heap (kind 0) or direct (kind 1).
 * allocate creates a buffer of the configured kind. verify rejects any buffer whose capacity or
 * directness does not match. prepare resets a buffer before it is handed out again.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ByteBufferPool extends BoundedPool {
   // 0 allocates heap buffers, 1 allocates direct buffers
   public final int kind;
   public final int capacity;

   /**
    * Direct-buffer pool with the caller's size and capacity.
    */
   public ByteBufferPool(int poolSize, int capacity) {
      super(poolSize);
      this.kind = 1;
      this.capacity = capacity;
   }

   @Override
   public final ByteBuffer allocate() {
      int kind = this.kind;
      int capacity = this.capacity;
      switch (kind) {
         case 0: {
            ByteBuffer buffer = ByteBuffer.allocate(capacity);
            return buffer;
         }
         default: {
            ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
            return buffer;
         }
      }
   }

   @Override
   public final void verify(Object instance) {
      int kind = this.kind;
      int capacity = this.capacity;
      switch (kind) {
         case 0: {
            ByteBuffer buffer = (ByteBuffer) instance;
            // Fails on a size mismatch, or on a direct buffer in this heap pool.
            if (buffer.capacity() == capacity) {
               if (buffer.isDirect()) {
                  RequestHandler2.failIllegalState("Check failed.");
               }
            } else {
               RequestHandler2.failIllegalState("Check failed.");
            }
            return;
         }
         default: {
            ByteBuffer buffer = (ByteBuffer) instance;
            // Fails on a size mismatch, or on a heap buffer in this direct pool.
            if (buffer.capacity() == capacity) {
               if (!buffer.isDirect()) {
                  RequestHandler2.failIllegalState("Check failed.");
               }
            } else {
               RequestHandler2.failIllegalState("Check failed.");
            }
            return;
         }
      }
   }

   @Override
   public final Object prepare(Object instance) {
      switch (kind) {
         case 0: {
            ByteBuffer buf = (ByteBuffer) instance;
            ((Buffer) buf).clear();
            buf.order(ByteOrder.BIG_ENDIAN);
            return buf;
         }
         default: {
            ByteBuffer buf = (ByteBuffer) instance;
            ((Buffer) buf).clear();
            buf.order(ByteOrder.BIG_ENDIAN);
            return buf;
         }
      }
   }

   /**
    * Default pool: 128 heap buffers of 65536 bytes each.
    */
   public ByteBufferPool() {
      super(128);
      this.kind = 0;
      this.capacity = 65536;
   }
}
