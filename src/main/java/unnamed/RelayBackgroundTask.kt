package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The relay's once-a-second bitrate window, launched beside its send loop (RelayStarter): the
 * bytes sent in the last second become the current bitrate in bits per second.
 */
class RelayBackgroundTask(
    private val relay: MediaRelay,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(
        p1: CoroutineScope,
    ) {
        while (p1.isActive && relay.running) {
            relay.bitrate = relay.bytesSent.getAndSet(0) * 8
            delay(1000)
        }
    }
}
