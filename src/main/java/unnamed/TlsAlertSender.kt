/*
 * Sends one two-byte TLS alert record, starts a relay beside its background task, and routes
 * frames to one of two relay routes. TlsAlertSender passes the record through the client's cipher
 * only when the client is encrypted, then writes and flushes it. RelayStarter launches the
 * background task on the IO dispatcher before entering the run loop. TrackDispatcher ignores null
 * frames.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TlsAlertSender(
    private val client: StateMachine,
    private val stream: BufferedReadChannel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        p1: CoroutineScope,
    ) {
        try {
            // Alert payload: level byte, then description byte
            val alert = BufferWriter()
            alert.writeByte(1)
            alert.writeByte(0)
            val header = TlsRecord(RecordType.Alert, TlsVersion.TLS12, alert)

            val record = if (client.encrypted) {
                client.cipher.value.process(header)
            } else {
                header
            }

            writeTlsRecord(stream, record)
            stream.flush()
        } finally {
            // The client's job is completed even if building, encrypting or writing the alert
            // throws.
            client.job.complete(Unit)
        }
    }
}

class RelayStarter(
    private val relay: MediaRelay,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        p1: CoroutineScope,
    ) {
        // launch returns at once, so runLoop runs in this coroutine while the background task runs
        // as a child of p1.
        p1.launch(Dispatchers.IO, block = RelayBackgroundTask(relay, null))
        relay.runLoop()
    }
}

class TrackDispatcher(
    private val relay: MediaRelay,
) : suspend (Frame?) -> Unit {
    override suspend fun invoke(
        p1: Frame?,
    ) {
        val handler = PacketCounter(relay)
        if (p1 == null) {
            return
        }
        // Ordinal 0 goes to primaryRoute with index 0 and ordinal 1 to secondaryRoute with index
        // 1; any other ordinal throws.
        when (p1.type.ordinal) {
            0 -> relay.primaryRoute.attach(p1, PacketForwarder(handler, null, 0))
            1 -> relay.secondaryRoute.attach(p1, PacketForwarder(handler, null, 1))
            else -> throw NoWhenBranchMatchedException()
        }
    }
}
