/*
 * Runs a caller-supplied read or write block over a BufferedReadChannel inside a coroutine scope,
 * and counts and forwards FLV packets for a MediaRelay. Both tasks tie a CompletableDeferred to
 * the scope's job and pass that context to the session. On failure they cancel both the deferred
 * and the channel, and the writer task also closes the channel at the end. PacketCounter bumps a
 * per-kind packet counter, sends through the relay's sender when a destination exists, and adds
 * the sent byte count to both byte totals.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.job

@OptIn(InternalCoroutinesApi::class)
class ChannelCopier(
    private val scope: BufferedReadChannel,
    private val writer: suspend (ReadSession) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        p1: CoroutineScope,
    ) {
        // The deferred is a child of the scope's job, so that job cannot finish until the deferred
        // is completed or cancelled.
        val target = CompletableDeferred<Unit>(p1.coroutineContext.job)

        // Failures are not rethrown, so readers learn of them only through the cancelled channel
        // and the cancelled deferred.
        try {
            writer(ReadSession(scope, p1.coroutineContext + target))
            target.complete(Unit)
            // The block can return normally while the scope is already cancelled, so the channel
            // is cancelled with that same cause.
            if (p1.coroutineContext.job.isCancelled) {
                scope.cancel(p1.coroutineContext.job.getCancellationException())
            }
        } catch (e: Throwable) {
            target.cancel(CancellationException("Exception thrown while reading from channel", e))
            scope.cancel(e)
        } finally {
            target.join()
        }
    }
}

@OptIn(InternalCoroutinesApi::class)
class ChannelWriterTask(
    private val scope: BufferedReadChannel,
    private val writer: suspend (WriteSession) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        p1: CoroutineScope,
    ) {
        val target = CompletableDeferred<Unit>(p1.coroutineContext.job)

        try {
            writer(WriteSession(scope, p1.coroutineContext + target))
            target.complete(Unit)
            if (p1.coroutineContext.job.isCancelled) {
                scope.cancel(p1.coroutineContext.job.getCancellationException())
            }
        } catch (e: Throwable) {
            target.cancel(CancellationException("Exception thrown while writing to channel", e))
            scope.cancel(e)
        } finally {
            target.join()
            try {
                // Close runs only after join, so the writer's session has ended before the channel
                // closes.
                scope.close(null)
            } catch (e: Throwable) {
                // a failed close is ignored
            }
        }
    }
}

class PacketCounter(
    private val relay: MediaRelay,
) : suspend (FlvPacket) -> Unit {
    override suspend fun invoke(
        p1: FlvPacket,
    ) {
        var sent = 0
        if (p1.type != AudioVideoKind.VIDEO) {
            relay.otherPackets.incrementAndGet()
            val destination = relay.destination
            // Without a destination the packet is still counted, but both totals grow by zero
            // because sent is still 0.
            if (destination == null) {
                relay.bytesSent.addAndGet(sent.toLong())
                relay.totalBytesSent.addAndGet(sent.toLong())
                return
            }
            sent = relay.sender.send(p1, destination)
        } else {
            relay.videoPackets.incrementAndGet()
            val destination = relay.destination
            if (destination == null) {
                relay.bytesSent.addAndGet(sent.toLong())
                relay.totalBytesSent.addAndGet(sent.toLong())
                return
            }
            sent = relay.sender.sendVideo(p1, destination)
        }
        if (relay.verbose) {
            val sentBytes = sent.toLong()
        }
        relay.bytesSent.addAndGet(sent.toLong())
        relay.totalBytesSent.addAndGet(sent.toLong())
    }
}
