package unnamed

import java.io.Closeable
import java.nio.channels.CancelledKeyException
import java.nio.channels.ClosedChannelException
import java.nio.channels.ClosedSelectorException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.spi.SelectorProvider
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.yield

/**
 * One NIO selector serving many non-blocking channels. A coroutine that waits for a channel to be
 * readable, writable or connected calls select(): the socket goes into the mailbox and the
 * coroutine suspends until the selector loop (ConnectionLoop mode 0, started here) sees it ready.
 */
class SelectorHost(context: CoroutineContext) : CoroutineScope, Closeable {
    override val coroutineContext: CoroutineContext = context + CoroutineName("selector")
    val provider: SelectorProvider = SelectorProvider.provider()
    val selectorProvider: SelectorProvider
        get() = provider

    @Volatile
    var selector: Selector? = null
    val mailbox = LockFreeTaskQueue()

    @Volatile
    private var closed = false
    @Volatile
    private var inSelect = false
    // wakeups asked for since the last select; while not 0 the next select does not block
    private val wakeup = AtomicLong()
    // the selector loop while it waits for the mailbox
    private val waiter = AtomicReference<Continuation<Unit>?>()
    // a socket the loop took from the mailbox while going to sleep
    private var early: SelectableSocket? = null
    private var pending = 0
    private var cancelled = 0

    init {
        launch { ConnectionLoop(this@SelectorHost, 0)(this) }
    }

    /** Suspends until the selector reports interest (a SelectionKey.OP_* flag) ready on socket. */
    suspend fun select(socket: SelectableSocket, interest: Int) {
        require(socket.interestedOps and interest != 0) { "Interest $interest is not set on the socket" }
        suspendCancellableCoroutine<Unit> { continuation ->
            socket.addSuspension(interest, continuation)
            continuation.invokeOnCancellation {
                socket.takeWaiters(interest) { other -> if (other !== continuation) other.resume(Unit) }
            }
            if (!continuation.isCancelled) publishInterest(socket)
        }
    }

    suspend fun process(mailbox: LockFreeTaskQueue, selector: Selector) {
        while (!closed) {
            while (true) {
                applyInterest(selector, poll(mailbox) ?: break)
            }
            if (pending > 0) {
                if (selectKeys(selector) > 0) {
                    handleSelectedKeys(selector)
                } else {
                    val next = poll(mailbox)
                    if (next != null) applyInterest(selector, next) else yield()
                }
                continue
            }
            if (cancelled > 0) {
                selector.selectNow()
                if (pending > 0) handleSelectedKeys(selector) else cancelled = 0
                continue
            }
            applyInterest(selector, receiveOrNull(mailbox) ?: break)
        }
    }

    fun markClosed() {
        closed = true
    }

    /** Fails every coroutine waiting on a channel registered with selector, and cancels its key. */
    fun failPending(selector: Selector, cause: Throwable?) {
        val reason = cause ?: CancellationException("Closed selector")
        for (key in selector.keys()) {
            try {
                if (key.isValid) key.interestOps(0)
            } catch (ignored: CancelledKeyException) {
            }
            (key.attachment() as? SelectableSocket)?.let { failInterest(it, reason) }
            key.cancel()
        }
    }

    fun failInterest(interest: Any, cause: Throwable) {
        (interest as SelectableSocket).takeWaiters(ALL_OPS) { it.resumeWithException(cause) }
    }

    override fun close() {
        closed = true
        mailbox.close()
        if (!wake()) selectWakeup()
    }

    /**
     * process() for a caller on the app's own frames: the first call runs it under a
     * SuspendableInvocation, which re-enters here (sign bit of labelState set) once it is over.
     */
    fun await(selector: Any?, continuation: AbstractChildJob): Any? {
        if (continuation is SuspendableInvocation && continuation.owner === this && continuation.labelState < 0) {
            continuation.labelState = continuation.labelState and Int.MAX_VALUE
            (continuation.result as? Failure)?.let { throw it.exception }
            return continuation.result
        }
        val frame = SuspendableInvocation(this, continuation)
        frame.selector = selector as Selector
        return TranslationRouteUtils.runOnFrame(frame) { process(mailbox, selector) }
    }

    /** receiveOrNull() for a caller on the app's own frames, re-entered by ReceiveOrNullContinuation. */
    fun handle(queue: Any?, continuation: AbstractChildJob): Any? {
        if (continuation is ReceiveOrNullContinuation && continuation.owner === this && continuation.flags < 0) {
            continuation.flags = continuation.flags and Int.MAX_VALUE
            (continuation.value as? Failure)?.let { throw it.exception }
            return continuation.value
        }
        val frame = ReceiveOrNullContinuation(this, continuation)
        frame.op = queue as LockFreeTaskQueue
        return TranslationRouteUtils.runOnFrame(frame) { receiveOrNull(queue) }
    }

    private fun publishInterest(socket: SelectableSocket) {
        try {
            if (mailbox.addLast(socket)) {
                wake()
                selectWakeup()
            } else if (socket.channel.isOpen) {
                throw ClosedSelectorException()
            } else {
                throw ClosedChannelException()
            }
        } catch (cause: Throwable) {
            failInterest(socket, cause)
        }
    }

    private fun poll(mailbox: LockFreeTaskQueue): SelectableSocket? {
        val taken = early
        if (taken != null) {
            early = null
            return taken
        }
        return mailbox.removeFirstOrNull() as SelectableSocket?
    }

    private suspend fun receiveOrNull(mailbox: LockFreeTaskQueue): SelectableSocket? {
        while (true) {
            poll(mailbox)?.let { return it }
            if (closed) return null
            suspendCoroutine<Unit> { continuation ->
                waiter.set(continuation)
                // a socket queued, or a close, between the poll above and now found no waiter
                early = mailbox.removeFirstOrNull() as SelectableSocket?
                if ((early != null || closed) && waiter.compareAndSet(continuation, null)) {
                    continuation.resume(Unit)
                }
            }
        }
    }

    private fun wake(): Boolean {
        val loop = waiter.getAndSet(null) ?: return false
        loop.resume(Unit)
        return true
    }

    private suspend fun selectKeys(selector: Selector): Int {
        inSelect = true
        // lets the dispatcher run other coroutines before this thread blocks in select
        yield()
        return if (wakeup.get() == 0L) {
            val count = selector.select(500L)
            inSelect = false
            count
        } else {
            inSelect = false
            wakeup.set(0)
            selector.selectNow()
        }
    }

    private fun selectWakeup() {
        if (wakeup.incrementAndGet() == 1L && inSelect) {
            selector?.wakeup()
        }
    }

    private fun handleSelectedKeys(selector: Selector) {
        val selectedKeys = selector.selectedKeys()
        pending = selector.keys().size - selectedKeys.size
        cancelled = 0
        val iterator = selectedKeys.iterator()
        while (iterator.hasNext()) {
            handleSelectedKey(iterator.next())
            iterator.remove()
        }
    }

    private fun handleSelectedKey(key: SelectionKey) {
        val socket = key.attachment() as SelectableSocket?
        try {
            val readyOps = key.readyOps()
            val interestOps = key.interestOps()
            if (socket == null) {
                key.cancel()
                cancelled++
            } else {
                socket.takeWaiters(readyOps) { it.resume(Unit) }
                // ready operations stay off until a coroutine asks for them again
                val newOps = interestOps and readyOps.inv()
                if (newOps != interestOps) key.interestOps(newOps)
                if (newOps != 0) pending++
            }
        } catch (cause: Throwable) {
            key.cancel()
            cancelled++
            if (socket != null) {
                failInterest(socket, cause)
                key.attach(null)
            }
        }
    }

    private fun applyInterest(selector: Selector, socket: SelectableSocket) {
        try {
            val channel = socket.channel
            val key = channel.keyFor(selector)
            val ops = socket.interestedOps
            if (key == null) {
                if (ops != 0) channel.register(selector, ops, socket)
            } else if (key.interestOps() != ops) {
                key.interestOps(ops)
            }
            if (ops != 0) pending++
        } catch (cause: Throwable) {
            socket.channel.keyFor(selector)?.cancel()
            failInterest(socket, cause)
        }
    }

    private companion object {
        const val ALL_OPS = SelectionKey.OP_READ or SelectionKey.OP_WRITE or SelectionKey.OP_ACCEPT or SelectionKey.OP_CONNECT
    }
}
