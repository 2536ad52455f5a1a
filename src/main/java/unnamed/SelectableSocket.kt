package unnamed

import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CancellableContinuation

/**
 * A channel driven by a SelectorHost: the operations it wants the selector to watch, and for each
 * of read, write, accept and connect the coroutine waiting for that operation to become ready.
 */
open class SelectableSocket(val channel: SelectableChannel) {
    private val ops = AtomicInteger()
    private val waiters = AtomicReferenceArray<CancellableContinuation<Unit>?>(FLAGS.size)

    val interestedOps: Int
        get() = ops.get()

    fun interestOp(flag: Int, state: Boolean) {
        ops.getAndUpdate { if (state) it or flag else it and flag.inv() }
    }

    fun addSuspension(flag: Int, continuation: CancellableContinuation<Unit>) {
        check(waiters.compareAndSet(FLAGS.indexOf(flag), null, continuation)) {
            "A coroutine already waits for interest $flag"
        }
    }

    /** Removes the waiters whose flag is in readyOps and hands each to block. */
    fun takeWaiters(readyOps: Int, block: (CancellableContinuation<Unit>) -> Unit) {
        for (i in FLAGS.indices) {
            if (readyOps and FLAGS[i] != 0) {
                waiters.getAndSet(i, null)?.let(block)
            }
        }
    }

    private companion object {
        val FLAGS = intArrayOf(SelectionKey.OP_READ, SelectionKey.OP_WRITE, SelectionKey.OP_ACCEPT, SelectionKey.OP_CONNECT)
    }
}
