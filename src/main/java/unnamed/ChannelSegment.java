package unnamed;

/**
 * SEGMENT_SIZE cells of a BufferedChannel (state). A cell holds a sent element; a receiver that
 * came first parks in waiters. The channel guards both arrays with its lock.
 */
public final class ChannelSegment extends Node {
    public final BufferedChannel state;
    final Object[] cells = new Object[ChannelConstants.SEGMENT_SIZE];
    final ChannelIterator[] waiters = new ChannelIterator[ChannelConstants.SEGMENT_SIZE];

    public ChannelSegment(long id, ChannelSegment prev, BufferedChannel channel, int pointers) {
        super(id, prev, pointers);
        this.state = channel;
    }

    @Override
    public int getSlotCount() {
        return ChannelConstants.SEGMENT_SIZE;
    }

    /** The receiver parked at index was cancelled. */
    @Override
    public void clearSlot(int index, CoroutineContext context) {
        state.interruptReceiver(this, index);
    }
}
