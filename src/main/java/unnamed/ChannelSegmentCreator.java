/*
 * Function object, shared through INSTANCE, that builds a new ChannelSegment from a numeric id and
 * a given segment, carrying over that segment's state.
 */
package unnamed;

import java.util.Objects;

public final class ChannelSegmentCreator extends FunctionRef
    implements BiCallback {
  public static final ChannelSegmentCreator INSTANCE =
      new ChannelSegmentCreator(
          ChannelConstants.class,
          "createSegment(JLkotlinx/coroutines/channels/ChannelSegment;)Lkotlinx/coroutines/channels/ChannelSegment;");
  public ChannelSegmentCreator(Class<?> ownerClass, String descriptor) {
    super(ownerClass, descriptor);
  }

  @Override
  public Object apply(Object arg1, Object arg2) {
    long id = ((Number) arg1).longValue();
    ChannelSegment segment = (ChannelSegment) arg2;
    ChannelSegment empty = ChannelConstants.EMPTY_SEGMENT;
    // requireNonNull makes a segment whose state is null throw NullPointerException instead of
    // producing a new segment; the last argument is always 0.
    return new ChannelSegment(id, segment, Objects.requireNonNull(segment.state), 0);
  }
}
