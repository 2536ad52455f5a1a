/*
 * Two arrays of the same size, holding the value and the ThreadStateElement handler for each slot;
 * the context argument is not stored.
 */
package unnamed;

public final class SlotBuffer {
   public final Object[] values;
   public final ThreadStateElement[] handlers;

   public SlotBuffer(int size, CoroutineContext context) {
      this.values = new Object[size];
      this.handlers = new ThreadStateElement[size];
   }
}
