package unnamed

import kotlinx.coroutines.CoroutineScope

class ChannelCopier(
    private val scope: SessionProvider,
    private val writer: suspend (ReadSession) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        p1: CoroutineScope,
    ) {
        val target = ByteSink(LiveTranslatorUtils.job(p1.coroutineContext))

        try {
            writer(ReadSession(scope, p1.coroutineContext + target))
            // Marked complete only when the writer returns normally; the catch cancels it instead.
            target.complete(Unit)
            // The writer may return while the enclosing job is cancelled; the scope is then
            // cancelled with that same cause.
            if (LiveTranslatorUtils.job(p1.coroutineContext).isCancelled) {
                scope.cancel(LiveTranslatorUtils.job(p1.coroutineContext).getCancellationException())
            }
        } catch (e: Throwable) {
            target.cancel(LiveTranslatorUtils.cancellationException("Exception thrown while reading from channel", e))
            scope.cancel(e)
        } finally {
            // In finally so invoke returns only after target has finished, whichever path ran.
            target.join()
        }
    }
}

class ChannelWriterTask(
    private val scope: SessionProvider,
    private val writer: suspend (WriteSession) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        p1: CoroutineScope,
    ) {
        val target = ByteSink(LiveTranslatorUtils.job(p1.coroutineContext))

        try {
            writer(WriteSession(scope, p1.coroutineContext + target))
            target.complete(Unit)
            if (LiveTranslatorUtils.job(p1.coroutineContext).isCancelled) {
                scope.cancel(LiveTranslatorUtils.job(p1.coroutineContext).getCancellationException())
            }
        } catch (e: Throwable) {
            target.cancel(LiveTranslatorUtils.cancellationException("Exception thrown while writing to channel", e))
            scope.cancel(e)
        } finally {
            target.join()
            // Closing waits until target is done; a close failure is swallowed so it cannot
            // replace an earlier exception.
            try {
                scope.closeAndFlush()
            } catch (e: Throwable) {
                // a failed close is ignored
            }
        }
    }
}

class PacketCounter(
    private val relay: MediaRelay,
) : suspend (MediaPacket) -> Unit {
    override suspend fun invoke(
        p1: MediaPacket,
    ) {
        var sent = 0
        if (p1.kind != MediaKind.VIDEO) {
            // Counters rise before the destination check, so packets with no destination are still
            // counted, with zero bytes added.
            relay.otherPackets.incrementAndGet()
            val destination = relay.destination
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
