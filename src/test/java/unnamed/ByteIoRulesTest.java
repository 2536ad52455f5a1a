/*
 * Tests the buffered byte I/O layer. A sink batches writes into 8192-byte segments and hands only
 * full segments to the underlying buffer until it is flushed, and a reader splits a segment when
 * it moves only part of one. Other tests cover a header reader limited to a byte budget, a
 * watchdog timeout, and a channel whose reader and writer suspend as coroutine continuations. Each
 * test builds its own objects, so the tests share no state. Awaiting turns a continuation's
 * resumption into a completed future, so a test can block on it with a timeout.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import org.junit.Test;

public class ByteIoRulesTest {

    @Test
    public void bytesWrittenAcrossASegmentBoundaryReadBackInOrder() throws Exception {
        ByteChunkBuffer wire = new ByteChunkBuffer();
        BufferedSink sink = new BufferedSink(wire);
        byte[] body = new byte[8190];
        // A period of 251 does not divide 8192, so bytes shifted by a whole segment or misplaced
        // at a split would not compare equal.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i % 251);
        sink.write(body);
        // 8190 bytes are 2 short of one 8192-byte segment.
        assertEquals("a partly filled segment stays in the sink", 0, wire.size);
        // The int straddles the end of the first 8192-byte segment.
        sink.write(new byte[] {1, 2, 3, 4});
        // 8190 + 4 = 8194 bytes: the full first segment of 8192 moves to the wire and 2 bytes stay
        // in the sink.
        assertEquals(8192, wire.size);
        sink.writeUtf8("über");
        sink.flush();
        // "über" is 5 UTF-8 bytes because ü takes two, so the flush brings the wire to 8194 + 5 =
        // 8199.
        assertEquals(8199, wire.size);

        ByteSourceReader source = new ByteSourceReader(wire);
        ByteChunkBuffer front = new ByteChunkBuffer();
        // Moving part of a segment splits it; the rest stays readable after it.
        source.readTo(5000, front);
        byte[] first = new byte[5000];
        front.readFully(first);
        // 8190 - 5000 = 3190 bytes of the body remain ahead of the int.
        byte[] rest = new byte[3190];
        source.readFully(rest);
        byte[] joined = new byte[8190];
        System.arraycopy(first, 0, joined, 0, 5000);
        System.arraycopy(rest, 0, joined, 5000, 3190);
        assertArrayEquals(body, joined);
        // The bytes 1, 2, 3, 4 read big-endian give 0x01020304.
        assertEquals(0x01020304, source.readInt());
        // The count is in bytes, not characters: 5 bytes decode to the 4 characters written.
        assertEquals("über", source.readUtf8(5));
        assertTrue(source.exhausted());
        assertThrows(EOFException.class, source::readByte);
    }

    @Test
    public void headerLinesShareOneByteBudget() throws Exception {
        // The blank line ends the block, so "body" is not read as a header; "X-Id:7" shows that
        // the value is found without a space after the colon.
        HeaderList headers = new LimitedSource(new ByteSourceReader(
                new ByteChunkBuffer().appendUtf8("Content-Type: text/plain\r\nX-Id:7\r\n\r\nbody"))).readHeaders();
        assertEquals(2, headers.size());
        assertEquals("text/plain", headers.value(0));
        assertEquals("7", headers.get("X-Id"));

        // 7 + 7 characters within 14 pass; within 12 the second line runs over the budget.
        String twoLines = "a: 1234\r\nb: 5678\r\n\r\n";
        assertEquals(2, new LimitedSource(new ByteSourceReader(new ByteChunkBuffer().appendUtf8(twoLines)), 14)
                .readHeaders().size());
        LimitedSource tight = new LimitedSource(new ByteSourceReader(new ByteChunkBuffer().appendUtf8(twoLines)), 12);
        // Running over the budget is reported as EOFException, not as a parse error.
        assertThrows(EOFException.class, tight::readHeaders);
    }

    @Test
    public void asyncTimeoutFiresOnlyWhenItsTimeRunsOut() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        AtomicInteger calls = new AtomicInteger();
        AsyncTimeout timeout = new AsyncTimeout() {
            @Override
            public void timedOut() {
                calls.incrementAndGet();
                fired.countDown();
            }
        };
        // A long deadline that the block leaves well before makes exit report false.
        timeout.timeout(5, TimeUnit.SECONDS);
        timeout.enter();
        assertFalse("left before the time ran out", timeout.exit());

        timeout.timeout(50, TimeUnit.MILLISECONDS);
        timeout.enter();
        // A second enter before exit is refused.
        assertThrows(IllegalStateException.class, timeout::enter);
        // The watchdog calls timedOut once the 50 ms pass; the test waits up to 5 s for that to
        // happen.
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        assertTrue("the operation timed out", timeout.exit());
        // One call shows the first, exited timeout never fired.
        assertEquals(1, calls.get());
    }

    @Test
    public void byteChannelHandsFlushedBytesToAWaitingReaderAndFailsItOnCancel() throws Exception {
        BufferedReadChannel channel = new BufferedReadChannel();
        Awaiting<Boolean> reader = new Awaiting<>();
        // With no bytes buffered, the reader suspends and its continuation is kept until content
        // arrives.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), channel.awaitContent(4, reader));
        channel.writeBuffer().writeInt(42);
        assertFalse("written bytes wait for flush", reader.done.isDone());
        // Below the backlog limit, flush completes at once with Unit instead of suspending.
        assertSame(Unit.INSTANCE, channel.flush(new Awaiting<Unit>()));
        assertEquals(Boolean.TRUE, reader.done.get(5, TimeUnit.SECONDS));
        assertEquals(42, channel.readBuffer().readInt());

        // A writer that runs more than 1 MiB ahead waits until the reader takes the bytes.
        channel.writeBuffer().write(new byte[1 << 20], 0, 1 << 20);
        Awaiting<Unit> writer = new Awaiting<>();
        // The 1 MiB backlog makes this flush suspend.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), channel.flush(writer));
        assertEquals(1 << 20, channel.readBuffer().getRemaining());
        // The writer is resumed before the skip below runs.
        assertEquals(Unit.INSTANCE, writer.done.get(5, TimeUnit.SECONDS));
        channel.readBuffer().skip(1 << 20);

        Awaiting<Boolean> parked = new Awaiting<>();
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), channel.awaitContent(1, parked));
        IOException cause = new IOException("peer reset");
        channel.close(cause);
        // The parked reader is resumed with a failed Result that carries the exact cause given to
        // close.
        assertSame(cause, ((Result.Failure) parked.done.get(5, TimeUnit.SECONDS)).exception);
        assertThrows(IOException.class, channel::readBuffer);
    }

    /** A caller's continuation: records what the suspended call resumes it with. */
    static final class Awaiting<T> implements Continuation<T> {
        /**
         * Completed with the raw resumption value, which is either the value itself or a
         * Result.Failure wrapping the exception.
         */
        final CompletableFuture<Object> done = new CompletableFuture<>();

        @Override
        public kotlin.coroutines.CoroutineContext getContext() {
            // The context holds no interceptor, so nothing dispatches the resumption elsewhere.
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            // Only the first resumption is recorded; CompletableFuture.complete ignores any later
            // one.
            done.complete(result);
        }
    }
}
