package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * After close every held array has been zero-filled, both lists are empty, text is reset and
 * loaded is false.
 */
public final class WipeableBuffers implements AutoCloseable {
   public boolean loaded;
   public String text;
   public final ArrayList buffers = new ArrayList();
   public final ArrayList entries = new ArrayList();

   public WipeableBuffers() {
      this.text = "";
   }

   @Override
   public final void close() {
      ArrayList buffers = this.buffers;
      int size = buffers.size();
      int i = 0;
      // Zero every held byte array before dropping the references
      while (i < size) {
         Object buffer = buffers.get(i);
         i++;
         // Each buffer must be a byte[]; anything else throws ClassCastException here.
         Arrays.fill((byte[]) buffer, (byte) 0);
      }

      buffers.clear();
      this.entries.clear();
      this.text = "";
      this.loaded = false;
   }
}
