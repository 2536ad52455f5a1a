/*
 * Buffers audio and video frames in two bounded queues and feeds them one at a time to a stream
 * client from a coroutine on the IO dispatcher. enqueue copies each frame into a pooled array, or
 * drops and counts it when its queue will not take it. runLoop takes frames through processNext,
 * hands them to the client and returns each buffer to the pool afterwards. start and stop cancel
 * the previous loop, reset counters and drain the queues, and the volatile running flag gates both
 * enqueue and the loop. Continuation-style entry points expose start, stop, processNext and
 * runLoop to callers outside coroutines.
 */
package unnamed

import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

class FrameDispatcher(
    @JvmField val config: DeferredPoster,
    private val callbacks: StreamClient
) {

    @JvmField val queues = FrameBuffers(10)
    private val bufferPool = PreviewCache()

    /**
     * Written by start, stop and runLoop and read by enqueue and the loop coroutine, hence
     * volatile.
     */
    @Volatile
    private var running = false

    private var session: Codec? = null
    private var job: Job? = null

    private val bytesRead = AtomicLong(0)
    private val bytesWritten = AtomicLong(0)
    private val priorityCount = AtomicLong(0)
    private val normalCount = AtomicLong(0)

    private val stats = SpeedMeter().apply {
        windowStart = SystemClock.elapsedRealtime()
    }

    private val timers = SampleWindow(config)

    private var enabled = true

    private val scope = CoroutineScope(Dispatchers.IO)

    fun enqueue(buf: ByteBuffer, pts: FrameInfo, type: AudioVideoKind) {
        if (!running) return
        val l = buf.limit()
        // pooled array, may be larger than the frame
        val copy = bufferPool.obtain(l)
        // The copy spans index 0 up to the limit and ignores the caller's position, and because it
        // reads from a duplicate the caller's buffer position is left untouched.
        buf.duplicate().apply { position(0) }
            .get(copy, 0, l)
        // wrap followed by slice gives a buffer of exactly l bytes starting at index 0, so a
        // larger pooled array adds no extra bytes to the frame; for example a 1000-byte frame in a
        // 4096-byte array yields capacity 1000.
        val rb = ByteBuffer.wrap(copy, 0, l).slice()

        val f = Frame(rb, pts, type)
        // Audio goes to the priority queue, and any other kind goes to the normal queue.
        val q = if (type == AudioVideoKind.AUDIO) queues.priority else queues.normal
        // With 400 or more frames already queued the add is skipped, and an IllegalStateException
        // from add also falls through to the drop path instead of propagating.
        if (q.size < 400) {
            try {
                q.add(f)
                return
            } catch (e: IllegalStateException) {
            }
        }
        // queue full: the frame is dropped and counted per type
        bufferPool.recycleBuffer(f.buffer)
        when (type) {
            AudioVideoKind.VIDEO -> normalCount.incrementAndGet()
            AudioVideoKind.AUDIO -> priorityCount.incrementAndGet()
        }
    }

    suspend fun start() {
        // cancel old job + clear counters…
        running = false
        job?.cancelAndJoin()
        stats.speed = 0; stats.bytesAccum = 0
        stats.windowStart = SystemClock.elapsedRealtime()
        drainQueues()
        timers.samples.clear()

        // running must be set before launch, or runLoop would exit on its first check.
        running = true
        job = scope.launch {
            runLoop()
        }
    }

    suspend fun processNext(block: suspend (Frame) -> Unit) {
        // runInterruptible lets cancellation interrupt the blocking take.
        val frame = runInterruptible { queues.take() }
        try {
            block(frame)
        } finally {
            // The buffer is recycled whether block succeeds or throws, so block must not keep the
            // frame's buffer after it returns.
            bufferPool.recycleBuffer(frame.buffer)
        }
    }

    suspend fun stop(closeSession: Boolean) {
        running = false
        // Both listeners are the same stream client here, so it receives onShutdown twice.
        inbound.onShutdown(closeSession)
        outbound.onShutdown(closeSession)
        bytesRead.set(0); bytesWritten.set(0)
        priorityCount.set(0); normalCount.set(0)
        sentCount.set(0)

        // Draining and clearing the pool come after the job is joined, so the loop can no longer
        // be taking or recycling frames.
        job?.cancelAndJoin()
        job = null
        drainQueues()
        bufferPool.clear()
    }

    // The audio and the video packetizer; the stream client holds both.
    private var inbound: ShutdownListener = callbacks
    private var outbound: ShutdownListener = callbacks

    // runs until the scope is cancelled or the dispatcher stops; the first failure ends it
    suspend fun runLoop() {
        // Each successfully processed frame just continues the loop.
        while (scope.isActive && running) {
            val error = runCatching {
                processNext { frame -> callbacks.onFrame(frame) }
            }.exceptionOrNull() ?: continue
            // runCatching also catches cancellation, so it is rethrown here to end the job instead
            // of being reported to the client.
            if (error is CancellationException) throw error
            // Any other error is reported once, and the loop then stops itself by clearing
            // running, so enqueue ignores frames until start runs again.
            coroutineScope {
                callbacks.onError(error)
            }
            running = false
            return
        }
    }

    private val sentCount = AtomicLong(0)
    private val droppedCount = AtomicLong(0)
    /**
     * Collects frames from both queues and returns their buffers to the pool; start and stop call
     * it only after the loop job has been cancelled and joined.
     */
    private fun drainQueues() {
        val all = ArrayList<Frame>()
        queues.priority.drainTo(all)
        queues.normal.drainTo(all)
        for (f in all) bufferPool.recycleBuffer(f.buffer)
        queues.closed.set(false)
    }


    // Entry points for the Java frames (SuspendFrameB for start, DispatcherStopContinuation for stop,
    // ProbeContinuation for processNext, SuspendedContinuation for runLoop). A frame resumed with its sign bit set hands
    // back its outcome; any other call starts the function with a new frame around the caller.

    fun start(frame: AbstractChildJob): Any? {
        if (frame is SuspendFrameB && frame.owner === this && frame.bits < 0) {
            // Clearing the sign bit means a frame hands back its outcome only once; a value with
            // the sign bit set and low bits 2 becomes 2.
            frame.bits = frame.bits and Int.MAX_VALUE
            return resumed(frame.result)
        }
        // A new SuspendFrameB wraps the caller's frame and is passed together with the start call
        // to runOnFrame.
        return TranslationRouteUtils.runOnFrame(SuspendFrameB(this, frame)) { start() }
    }

    fun stop(closeSession: Boolean, frame: AbstractChildJob): Any? {
        if (frame is DispatcherStopContinuation && frame.dispatcher === this && frame.label < 0) {
            frame.label = frame.label and Int.MAX_VALUE
            return resumed(frame.result)
        }
        return TranslationRouteUtils.runOnFrame(DispatcherStopContinuation(this, frame)) { stop(closeSession) }
    }

    fun runWithRetry(block: (suspend (Frame) -> Unit)?, frame: AbstractChildJob): Any? {
        if (frame is ProbeContinuation && frame.mContext === this && frame.labelState < 0) {
            frame.labelState = frame.labelState and Int.MAX_VALUE
            return resumed(frame.value)
        }
        // block must not be null here, or the !! throws a NullPointerException.
        return TranslationRouteUtils.runOnFrame(ProbeContinuation(this, frame)) { processNext(block!!) }
    }

    fun drainAndNotify(frame: BaseContinuation): Any? {
        if (frame is SuspendedContinuation && frame.owner === this && frame.label < 0) {
            frame.label = frame.label and Int.MAX_VALUE
            return resumed(frame.result)
        }
        return TranslationRouteUtils.runOnFrame(SuspendedContinuation(this, frame)) { runLoop() }
    }

    private fun resumed(outcome: Any?): Any? {
        // A Failure outcome is rethrown as its exception, and any other value, null included, is
        // returned as the result.
        if (outcome is Failure) throw outcome.exception
        return outcome
    }
}
