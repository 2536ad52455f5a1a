package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/** The scope a channel's writer block runs in: the channel it writes and the job's context. */
class WriteSession(
    @JvmField val channel: BufferedReadChannel,
    override val coroutineContext: CoroutineContext,
) : CoroutineScope
