/*
 * Singleton function reference that creates a SemaphoreSegment from an id and the previous
 * segment.
 */
package unnamed;

public final class SegmentFactory extends FunctionRef implements BiCallback {
   public static final SegmentFactory SEGMENT_FACTORY = new SegmentFactory(SemaphoreConstants.class, "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;");

   @Override
   public final Object apply(Object id, Object prev) {
      // The id arrives boxed and is widened to long; the new segment gets the previous one and 0
      // as its third argument.
      long segmentId = ((Number)id).longValue();
      SemaphoreSegment previous = (SemaphoreSegment)prev;
      int maxSpinCycles = SemaphoreConstants.MAX_SPIN_CYCLES;
      return new SemaphoreSegment(segmentId, previous, 0);
   }

   public SegmentFactory(Class owner, String signature) {
      super(owner, signature);
   }
}
