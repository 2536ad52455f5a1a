/*
 * Function reference that makes a new SemaphoreSegment from a segment id and the segment before
 * it, always passing 0 as the third argument; CREATE_SEGMENT holds the one shared instance.
 */
package unnamed;

public final class CreateSegmentReference extends FunctionRef implements BiCallback {
    public static final CreateSegmentReference CREATE_SEGMENT;

    @Override
    public final Object apply(Object segmentId, Object previous) {
        // The id comes in boxed as any Number and is narrowed to long.
        long id = ((Number) segmentId).longValue();
        SemaphoreSegment prev = (SemaphoreSegment) previous;
        return new SemaphoreSegment(id, prev, 0);
    }

    static {
        CreateSegmentReference ref = new CreateSegmentReference(SemaphoreConstants.class,
                "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;");
        CREATE_SEGMENT = ref;
    }

    public CreateSegmentReference(Class cls, String str) {
        super(cls, str);
    }
}
