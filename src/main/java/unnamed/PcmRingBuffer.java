/*
 * Acts as a fixed-size byte ring of PCM audio when built with kind 1: write appends at readPos +
 * count and read drains from readPos, both wrapping at the array's end. The other constructors
 * reuse the same fields for tree nodes, which hold either a 256-slot child array or no buffer plus
 * a value and bit count. clear, write and read cast buffer to byte[], so they need the kind 1
 * form. These methods are synchronized on the instance.
 */
package unnamed;

import java.util.Arrays;

public final class PcmRingBuffer {
   public final Object buffer;
   public int readPos;
   public int count;

   // kind 1 makes the 288000-byte PCM ring buffer; any other kind makes a node with 256 child slots
   public PcmRingBuffer(int kind) {
      switch (kind) {
         case 1:
            this.buffer = new byte[288000];
            return;
         default:
            this.buffer = new PcmRingBuffer[256];
            this.readPos = 0;
            this.count = 0;
            return;
      }
   }

   // leaf node holding a value and a bit count between 1 and 8
   public PcmRingBuffer(int value, int bits) {
      this.buffer = null;
      this.readPos = value;
      int lowBits = bits & 7;
      // Keeps the low three bits, with 0 mapped to 8: bits 11 gives 3, and bits 8 or 16 give 8.
      this.count = lowBits == 0 ? 8 : lowBits;
   }

   public synchronized void clear() {
      Arrays.fill((byte[]) this.buffer, (byte) 0);
      this.readPos = 0;
      this.count = 0;
   }

   public synchronized boolean write(byte[] input) {
      if (input == null || (input.length & 1) != 0) return false;

      byte[] buffer = (byte[]) this.buffer;
      // Input that exceeds the free space empties the whole buffer and writes nothing, e.g. a
      // count of 287000 with 2000 bytes of input.
      if (input.length > buffer.length - this.count) {
         this.clear();
         return false;
      }

      // Wraps around the end: with readPos 287000, count 500 and 1000 bytes of input, writePos is
      // 287500, 500 bytes go at the end and 500 bytes at index 0.
      int writePos = (this.readPos + this.count) % buffer.length;
      int first = Math.min(input.length, buffer.length - writePos);
      System.arraycopy(input, 0, buffer, writePos, first);
      System.arraycopy(input, first, buffer, 0, input.length - first);
      this.count += input.length;
      return true;
   }

   public synchronized void read(byte[] output) {
      if ((output.length & 1) != 0)
         throw new IllegalArgumentException("PCM output must contain whole samples");

      // Zeroing first means that when fewer bytes are buffered than requested, the rest of the
      // output is silence.
      Arrays.fill(output, (byte) 0);

      byte[] buffer = (byte[]) this.buffer;
      int bytesToCopy = Math.min(this.count, output.length);
      int first = Math.min(bytesToCopy, buffer.length - this.readPos);
      System.arraycopy(buffer, this.readPos, output, 0, first);
      System.arraycopy(buffer, 0, output, first, bytesToCopy - first);

      // Consumed bytes are zeroed in the ring too, covering both the part at the end and the
      // wrapped part.
      Arrays.fill(buffer, this.readPos, this.readPos + first, (byte) 0);
      Arrays.fill(buffer, 0, bytesToCopy - first, (byte) 0);

      this.readPos = (this.readPos + bytesToCopy) % buffer.length;
      this.count -= bytesToCopy;
   }

   public synchronized int size() {
      return this.count;
   }
}
