package unnamed

/**
 * A running piece of work seen from outside: its connection, a wait until it is ready, the
 * failure that ended it, cancellation, and lookup of its context elements.
 */
interface Stream {
    fun connection(): ConnectionHandle

    suspend fun awaitReady()

    fun failure(): Throwable?

    fun cancel(cause: Throwable?)

    fun element(key: ContextKey?): Any?
}
