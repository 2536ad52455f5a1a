package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/** The scope a channel's reader block runs in: the channel it reads and the job's context. */
class ReadSession(
    @JvmField val channel: BufferedReadChannel,
    override val coroutineContext: CoroutineContext,
) : CoroutineScope
