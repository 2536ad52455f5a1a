/*
 * Measures throughput per window of at least one second, always returning Unit.
 */
package unnamed;

import android.os.SystemClock;

public final class SpeedMeter {
   public long speed;
   public long windowStart;
   public long bytesAccum;

   public final Object sample(long bytes, Connector continuation) {
      this.bytesAccum += bytes;
      long now = SystemClock.elapsedRealtime();
      long start = this.windowStart;
      long elapsed = now - start;
      if (elapsed >= 1000L) {
         // Bytes per second over the window, e.g. 5000 bytes in 2000 ms gives 2500.
         long kbps = (long)((float)this.bytesAccum / ((float)elapsed / 1000.0F));
         if (this.speed == 0L) {
            this.speed = kbps;
         }

         // With a weight of 1.0 the stored speed becomes this window's rate, e.g. old 1000 and new
         // 2500 give 2500.
         this.speed = (long)(1.0F * (float)(kbps - this.speed) + (float)this.speed);
         // A new window starts only after a measurement; shorter calls only add bytes.
         this.windowStart = SystemClock.elapsedRealtime();
         this.bytesAccum = 0L;
         return kotlin.Unit.INSTANCE;
      } else {
         return kotlin.Unit.INSTANCE;
      }
   }
}
