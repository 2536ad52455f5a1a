/*
 * Checks rules of the coroutine runtime through its job, dispatcher, channel, delay and timeout
 * classes. The tests cover cancellation passing between parents and children, a cap on parallel
 * dispatch, in-order channel delivery with suspension and close, delays waking in due order, and a
 * timed block. Suspension shows up as a call that returns COROUTINE_SUSPENDED. Frame then turns
 * the later resumption into a future that the test waits on with a timeout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.channels.ClosedReceiveChannelException;
import kotlinx.coroutines.channels.ClosedSendChannelException;
import org.junit.Test;

public class CoroutineRulesTest {

    @Test
    public void cancelledJobWaitsForItsChildrenAndRunsEachHandlerOnce() {
        BaseJob parent = new BaseJob(true);
        LaunchedCoroutine running = new LaunchedCoroutine(parent, true, true);
        BaseJob plain = new BaseJob(true);
        plain.initParentJob(parent);
        AtomicInteger cancelling = new AtomicInteger();
        AtomicInteger completed = new AtomicInteger();
        AtomicInteger parentCompleted = new AtomicInteger();
        // The handler with the first flag true runs when cancellation starts; the one with it
        // false runs only when the job completes.
        running.invokeOnCompletion(true, false, cause -> cancelling.incrementAndGet());
        running.invokeOnCompletion(false, false, cause -> completed.incrementAndGet());
        parent.invokeOnCompletion(false, false, cause -> parentCompleted.incrementAndGet());

        parent.cancel(null);
        // A job with no body of its own is cancelled and completed at once.
        assertTrue(plain.isCancelled() && plain.isCompleted());
        // The coroutine's body still runs, and the parent waits for it.
        assertTrue(running.isCancelled());
        assertFalse(running.isCompleted());
        assertFalse(parent.isCompleted());
        assertEquals(1, cancelling.get());
        assertEquals(0, completed.get());

        // Finishing the body completes the coroutine, and only then can the cancelled parent
        // complete.
        running.accept(Unit.INSTANCE);
        assertTrue(running.isCompleted());
        assertTrue(parent.isCompleted() && parent.isCancelled());
        parent.cancel(null);
        running.cancel(null);
        // Repeated cancels after completion run no handler again: each count stays at 1.
        assertEquals(1, cancelling.get());
        assertEquals(1, completed.get());
        assertEquals(1, parentCompleted.get());
    }

    @Test
    public void failingChildCancelsItsParentAndSiblings() {
        BaseJob parent = new BaseJob(true);
        BaseJob failing = new BaseJob(true);
        failing.initParentJob(parent);
        BaseJob sibling = new BaseJob(true);
        sibling.initParentJob(parent);
        IOException boom = new IOException("boom");

        // A failure that is not a cancellation spreads up to the parent, which cancels the sibling
        // and keeps the failure as the cause.
        failing.cancelWithCause(boom);
        assertTrue(sibling.isCancelled() && sibling.isCompleted());
        assertTrue(parent.isCompleted());
        assertSame(boom, parent.getCancellationException().getCause());
    }

    @Test
    public void limitedDispatcherRunsAtMostItsParallelismAtOnce() throws Exception {
        CoroutineDispatcher limited = DefaultDispatcher.INSTANCE.limitedParallelism2(2);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            limited.dispatch(EmptyContext.INSTANCE, () -> {
                // Records the highest number of tasks running at once.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    // The 20 ms sleeps make the tasks overlap, so the cap is actually reached.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Exactly 2 shows both that the cap held and that two tasks did run at once.
        assertEquals(2, most.get());
    }

    @Test
    public void channelDeliversInOrderWakesAWaitingReceiverAndCloses() throws Exception {
        BufferedChannel channel = new BufferedChannel();
        // 40 elements fill more than one 32-cell segment.
        for (int i = 0; i < 40; i++) {
            channel.j(i, null);
        }
        ChannelIterator iterator = new ChannelIterator(channel);
        for (int i = 0; i < 40; i++) {
            // A ready element makes hasNext2 answer TRUE directly, without a continuation.
            assertEquals(Boolean.TRUE, iterator.hasNext2(null));
            assertEquals(i, iterator.next());
        }

        Frame receiver = new Frame();
        // With the channel empty, the receiver suspends until an element arrives.
        assertSame(CoroutineSingletons.COROUTINE_SUSPENDED, iterator.hasNext2(receiver));
        Thread sender = new Thread(() -> channel.j("late", null));
        sender.start();
        // The element from another thread resumes the waiting receiver with TRUE.
        assertEquals(Boolean.TRUE, receiver.result.get(5, TimeUnit.SECONDS));
        assertEquals("late", iterator.next());

        channel.j("last", null);
        channel.g(null, false);
        assertThrows(ClosedSendChannelException.class, () -> channel.j("after close", null));
        // Elements buffered before the close are still delivered; only after them does hasNext2
        // return FALSE and next throw.
        assertEquals("sent before the close", Boolean.TRUE, iterator.hasNext2(null));
        assertEquals("last", iterator.next());
        assertEquals(Boolean.FALSE, iterator.hasNext2(null));
        assertThrows(ClosedReceiveChannelException.class, iterator::next);
    }

    @Test
    public void delaysResumeInTheOrderTheyAreDue() throws Exception {
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        String[] names = {"late", "early", "middle"};
        // Registered in the order 120, 20, 60 ms, they are due in the order 20, 60, 120, which
        // gives early, middle, late.
        long[] delays = {120, 20, 60};
        for (int i = 0; i < 3; i++) {
            String name = names[i];
            CancellableCont cont = new CancellableCont(new Connector() {
                @Override
                public CoroutineContext getContext() {
                    return EmptyContext.INSTANCE;
                }

                @Override
                public void accept(Object result) {
                    order.add(name);
                    done.countDown();
                }
            });
            // Before it is resumed, getResult reports suspension, so the resumption later reaches
            // the connector's accept.
            assertSame(CoroutineSingletons.COROUTINE_SUSPENDED, cont.getResult());
            DefaultDelayer.INSTANCE.resumeAt(delays[i], cont);
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("early", "middle", "late"), order);
    }

    @Test
    public void timedBlockGivesNullWhenItsTimeRunsOutAndItsValueWhenResumedFirst() throws Exception {
        Frame timedOut = new Frame();
        // The block never resumes its continuation, so after 50 ms the timed call resumes the
        // frame with null.
        assertSame(CoroutineSingletons.COROUTINE_SUSPENDED,
                ResultHelper.awaitDelay(50, (scope, cont) -> new CancellableCont((Connector) cont).getResult(), timedOut));
        assertEquals(null, timedOut.result.get(5, TimeUnit.SECONDS));

        Frame answered = new Frame();
        CancellableCont[] block = new CancellableCont[1];
        assertSame(CoroutineSingletons.COROUTINE_SUSPENDED, ResultHelper.awaitDelay(5000, (scope, cont) -> {
            block[0] = new CancellableCont((Connector) cont);
            return block[0].getResult();
        }, answered));
        // Resuming the block long before its 5000 ms run out gives the caller the block's value.
        block[0].resumeWith("answer");
        assertEquals("answer", answered.result.get(5, TimeUnit.SECONDS));
    }

    /** A suspended caller's frame; result receives what it is resumed with. */
    static final class Frame extends AbstractChildJob {
        final CompletableFuture<Object> result;

        Frame() {
            // The future is created before super runs, so that the anonymous connector passed to
            // super can capture it and the field can hold the same future.
            this(new CompletableFuture<>());
        }

        private Frame(CompletableFuture<Object> result) {
            super(new Connector() {
                @Override
                public CoroutineContext getContext() {
                    return EmptyContext.INSTANCE;
                }

                @Override
                public void accept(Object value) {
                    result.complete(value);
                }
            });
            this.result = result;
        }

        @Override
        public Object invokeSuspend(Object value) {
            // The value is returned unchanged, so the frame completes with whatever it was resumed
            // with.
            return value;
        }
    }
}
