package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * After close every held array has been zero-filled, both lists are empty, tag is reset and
 * loaded is false.
 */
public final class WipeableBuffers implements AutoCloseable {
   public boolean loaded;
   public String tag;
   public final ArrayList buffers = new ArrayList();
   public final ArrayList records = new ArrayList();

   public WipeableBuffers() {
      this.tag = "";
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
      this.records.clear();
      this.tag = "";
      this.loaded = false;
   }
}
