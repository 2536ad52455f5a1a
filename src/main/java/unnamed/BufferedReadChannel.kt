package unnamed

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * A byte channel between one writer and one reader. The writer fills [writeBuffer] and hands it
 * over with [flush]; the reader takes the flushed bytes through [readBuffer] and waits for them with
 * [awaitContent]. Closing with a cause fails both sides with that cause.
 */
class BufferedReadChannel : ReadChannel, CoroutineHost {
    private val lock = Any()
    private val readBuffer = BufferWriter()
    private val writeBuffer = BufferWriter()

    // Bytes flushed by the writer and not yet taken by the reader; guarded by lock.
    private val flushBuffer = BufferWriter()
    @Volatile
    private var closed = false

    @Volatile
    private var closedCause: Throwable? = null

    // The side that waits (the reader for content, the writer for room): a Continuation, or the
    // Connector of awaitData; guarded by lock.
    private var waiter: Any? = null
    private var waiterReads = false

    override fun readBuffer(): BufferWriter {
        closedCause?.let { throw it }
        if (readBuffer.exhausted()) {
            moveFlushed()
        }
        return readBuffer
    }

    override suspend fun awaitContent(min: Int): Boolean {
        closedCause?.let { throw it }
        if (readBuffer.size >= min) {
            return true
        }
        while (true) {
            val ready = synchronized(lock) { closed || readBuffer.size + flushBuffer.size >= min }
            if (ready) {
                break
            }
            sleep(true) { closed || readBuffer.size + flushBuffer.size >= min }
        }
        closedCause?.let { throw it }
        moveFlushed()
        return readBuffer.size >= min
    }

    override fun isClosedForRead(): Boolean {
        synchronized(lock) {
            return closed && readBuffer.exhausted() && flushBuffer.exhausted()
        }
    }

    fun writeBuffer(): BufferWriter {
        closedCause?.let { throw it }
        if (closed) {
            throw IOException("Channel is closed for write")
        }
        return writeBuffer
    }

    /**
     * Hands the written bytes to the reader; suspends while more than [MAX_SIZE] bytes wait unread.
     */
    suspend fun flush() {
        closedCause?.let { throw it }
        val reader = synchronized(lock) {
            flushBuffer.write(writeBuffer, writeBuffer.size)
            takeWaiter()
        }
        wake(reader, null)
        while (synchronized(lock) { !closed && flushBuffer.size >= MAX_SIZE }) {
            sleep(false) { closed || flushBuffer.size < MAX_SIZE }
        }
        closedCause?.let { throw it }
    }

    /**
     * flush for a caller on the app's frames: returns Unit, or COROUTINE_SUSPENDED with
     * continuation parked until the reader makes room.
     */
    fun flush(continuation: BaseContinuation): Any? {
        closedCause?.let { throw it }
        var parked = false
        val reader = synchronized(lock) {
            flushBuffer.write(writeBuffer, writeBuffer.size)
            val waiting = takeWaiter()
            if (!closed && flushBuffer.size >= MAX_SIZE) {
                waiter = continuation
                waiterReads = false
                parked = true
            }
            waiting
        }
        wake(reader, null)
        return if (parked) COROUTINE_SUSPENDED else Unit
    }

    fun closedCause(): Throwable? = closedCause

    fun isClosedForWrite(): Boolean = closed

    /**
     * A null cause flushes what was written and ends the stream; a cause cancels the channel.
     */
    fun close(cause: Throwable?) {
        val waiting = synchronized(lock) {
            if (closed) {
                return
            }
            if (cause == null) {
                flushBuffer.write(writeBuffer, writeBuffer.size)
            }
            closed = true
            closedCause = cause
            takeWaiter()
        }
        wake(waiting, cause)
    }

    fun cancel(cause: Throwable) {
        close(cause)
    }

    /** Whether a reader waits for bytes. */
    fun hasPendingReads(): Boolean = synchronized(lock) { waiter != null && waiterReads }

    /** Whether a writer waits for room. */
    fun hasPendingWrites(): Boolean = synchronized(lock) { waiter != null && !waiterReads }

    /**
     * Returns Unit once bytes can be read or the channel is closed; otherwise parks continuation,
     * which is resumed when that happens, and returns COROUTINE_SUSPENDED.
     */
    fun awaitData(continuation: AbstractChildJob): Any? {
        synchronized(lock) {
            if (closed || !readBuffer.exhausted() || !flushBuffer.exhausted()) {
                return Unit
            }
            waiter = continuation
            waiterReads = true
        }
        return COROUTINE_SUSPENDED
    }

    private fun moveFlushed() {
        val writer = synchronized(lock) {
            if (flushBuffer.exhausted()) {
                return
            }
            readBuffer.write(flushBuffer, flushBuffer.size)
            takeWaiter()
        }
        wake(writer, null)
    }

    private fun takeWaiter(): Any? {
        val continuation = waiter
        waiter = null
        return continuation
    }

    @Suppress("UNCHECKED_CAST")
    private fun wake(waiting: Any?, cause: Throwable?) {
        if (waiting is Connector) {
            waiting.accept(if (cause == null) Unit else Failure(cause))
        } else if (waiting != null) {
            val continuation = waiting as Continuation<Unit>
            if (cause == null) {
                continuation.resume(Unit)
            } else {
                continuation.resumeWithException(cause)
            }
        }
    }

    // Parks the caller (a reader when reads) until the other side wakes it, unless ready holds.
    private suspend fun sleep(reads: Boolean, ready: () -> Boolean) {
        suspendCoroutine<Unit> { continuation ->
            val resumeNow = synchronized(lock) {
                if (ready()) {
                    true
                } else {
                    waiter = continuation
                    waiterReads = reads
                    false
                }
            }
            if (resumeNow) {
                continuation.resume(Unit)
            }
        }
    }
}

private const val MAX_SIZE = 1048576
