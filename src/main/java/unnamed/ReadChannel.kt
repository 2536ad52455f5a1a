package unnamed

/**
 * The read side of a byte channel.
 */
interface ReadChannel {
    fun readBuffer(): BufferWriter

    /**
     * Suspends until at least [min] bytes can be read or the channel is closed; false when fewer
     * than [min] bytes will ever be there.
     */
    suspend fun awaitContent(min: Int): Boolean

    fun isClosedForRead(): Boolean
}
