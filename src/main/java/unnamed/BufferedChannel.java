package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.Unit;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import kotlinx.coroutines.channels.ClosedSendChannelException;

/**
 * A channel without a capacity limit, in segments of SEGMENT_SIZE cells. The n-th element sent
 * goes to cell n, which the receiver that claimed index n (RECEIVE_INDEX) takes; a receiver that
 * comes first parks in its cell until the sender arrives or the channel closes. The senders
 * counter shares one word with the close state (RECEIVERS), 0 open, 2 closed, 3 cancelled, in the
 * top 4 bits.
 */
public class BufferedChannel {
    private static final long COUNTER_MASK = (1L << 60) - 1;
    private static final int CLOSED = 2;
    private static final int CANCELLED = 3;
    // a cell whose receiver was cancelled: its sender takes the next index
    private static final TaggedText INTERRUPTED = new TaggedText(2, "INTERRUPTED_RCV");

    public static final AtomicLongFieldUpdater<BufferedChannel> RECEIVERS =
            AtomicLongFieldUpdater.newUpdater(BufferedChannel.class, "sendersAndCloseStatus");
    public static final AtomicLongFieldUpdater<BufferedChannel> RECEIVE_INDEX =
            AtomicLongFieldUpdater.newUpdater(BufferedChannel.class, "receivers");
    public static final AtomicReferenceFieldUpdater<BufferedChannel, ChannelSegment> RECEIVE_SEGMENT =
            AtomicReferenceFieldUpdater.newUpdater(BufferedChannel.class, ChannelSegment.class, "receiveSegment");

    private volatile long sendersAndCloseStatus;
    private volatile long receivers;
    private volatile ChannelSegment receiveSegment;
    private ChannelSegment sendSegment;
    private volatile Throwable closeCause;

    public BufferedChannel() {
        ChannelSegment first = new ChannelSegment(0, null, this, 0);
        this.receiveSegment = first;
        this.sendSegment = first;
    }

    public final long getSendersCounter() {
        return sendersAndCloseStatus & COUNTER_MASK;
    }

    public final Throwable getCloseCause() {
        return closeCause;
    }

    public final Throwable getReceiveException() {
        Throwable cause = closeCause;
        return cause != null ? cause : new ClosedReceiveChannelException("Channel was closed");
    }

    /**
     * Whether a channel in state status is closed for receiving (forReceive) or for sending. A
     * closed channel stays open for receiving until the elements sent before the close are taken.
     */
    public final boolean isClosedFor(long status, boolean forReceive) {
        int code = (int) (status >>> 60);
        if (code == 0) {
            return false;
        }
        if (!forReceive || code == CANCELLED) {
            return true;
        }
        return receivers >= (status & COUNTER_MASK);
    }

    /** The segment with the given id, linked after start and created as needed. */
    public final ChannelSegment findSegment(long id, ChannelSegment start) {
        ChannelSegment found = (ChannelSegment) ResultHelper.seekChannel(start, id, ChannelSegmentCreator.INSTANCE);
        while (true) {
            ChannelSegment current = receiveSegment;
            if (current.id >= found.id || RECEIVE_SEGMENT.compareAndSet(this, current, found)) {
                return found;
            }
        }
    }

    /**
     * Takes the element of cell index for receiver r. Without one, parks waiter there (SUSPENDED),
     * or returns FAILED when no waiter is given, or RESTART when no element will ever come.
     */
    public final Object updateCellReceive(ChannelSegment segment, int index, long r, Object waiter) {
        synchronized (this) {
            Object element = segment.cells[index];
            if (element != null) {
                segment.cells[index] = null;
                return element;
            }
            if ((sendersAndCloseStatus >>> 60) != 0) {
                return ChannelConstants.RESTART;
            }
            if (waiter == null) {
                return ChannelConstants.FAILED;
            }
            segment.waiters[index] = (ChannelIterator) waiter;
            return ChannelConstants.SUSPENDED;
        }
    }

    /** Sends element; never suspends, as the channel has no capacity limit. */
    public final Object j(Object element, AbstractChildJob continuation) {
        ChannelIterator receiver;
        synchronized (this) {
            while (true) {
                long status = sendersAndCloseStatus;
                if ((status >>> 60) != 0) {
                    Throwable cause = closeCause;
                    throw cause != null ? rethrow(cause) : new ClosedSendChannelException("Channel was closed");
                }
                long s = status & COUNTER_MASK;
                RECEIVERS.set(this, status + 1);
                ChannelSegment segment = (ChannelSegment) ResultHelper.seekChannel(sendSegment, s / ChannelConstants.SEGMENT_SIZE, ChannelSegmentCreator.INSTANCE);
                sendSegment = segment;
                int index = (int) (s % ChannelConstants.SEGMENT_SIZE);
                if (segment.cells[index] == INTERRUPTED) {
                    continue;
                }
                receiver = segment.waiters[index];
                if (receiver == null) {
                    segment.cells[index] = element;
                    return Unit.INSTANCE;
                }
                segment.waiters[index] = null;
                break;
            }
        }
        CancellableCont handler = receiver.currentHandler;
        receiver.currentHandler = null;
        receiver.state = element;
        handler.resume(Boolean.TRUE, null);
        return Unit.INSTANCE;
    }

    /**
     * Closes the channel with cause, or cancels it (cancel), which also drops the elements not
     * yet received. Parked receivers are told. Returns whether this call closed the channel.
     */
    public final boolean g(Throwable cause, boolean cancel) {
        List<ChannelIterator> parked = new ArrayList<>();
        boolean closedNow;
        synchronized (this) {
            long status = sendersAndCloseStatus;
            int code = (int) (status >>> 60);
            closedNow = code == 0;
            if (closedNow) {
                closeCause = cause;
            }
            int newCode = cancel ? CANCELLED : (closedNow ? CLOSED : code);
            RECEIVERS.set(this, (status & COUNTER_MASK) | ((long) newCode << 60));
            // Parked receivers sit at or after the last sender's cell, elements at or after the
            // receivers' segment.
            ChannelSegment start = receiveSegment.id <= sendSegment.id ? receiveSegment : sendSegment;
            for (ChannelSegment segment = start; segment != null; segment = (ChannelSegment) segment.getNext()) {
                for (int i = 0; i < ChannelConstants.SEGMENT_SIZE; i++) {
                    if (segment.waiters[i] != null) {
                        parked.add(segment.waiters[i]);
                        segment.waiters[i] = null;
                    }
                    if (cancel && segment.cells[i] != INTERRUPTED) {
                        segment.cells[i] = null;
                    }
                }
            }
        }
        Throwable closeCause = this.closeCause;
        for (ChannelIterator receiver : parked) {
            CancellableCont handler = receiver.currentHandler;
            receiver.currentHandler = null;
            receiver.state = ChannelConstants.CLOSED;
            handler.resumeWith(closeCause == null ? Boolean.FALSE : new Failure(closeCause));
        }
        return closedNow;
    }

    final void interruptReceiver(ChannelSegment segment, int index) {
        synchronized (this) {
            segment.waiters[index] = null;
            segment.cells[index] = INTERRUPTED;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
