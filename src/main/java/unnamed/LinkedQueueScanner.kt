package unnamed

class LinkedQueueScanner(
    private val channel: BaseJob,
) : Sequence<BaseJob> {
    // Yields the job of every child node attached to the channel's current state
    override fun iterator(): Iterator<BaseJob> = kotlin.sequences.iterator {
        // A complete job has no children left to walk.
        if (channel.state() !is ActiveState) {
            return@iterator
        }
        // The walk follows the order the nodes were attached and skips non-child nodes.
        for (node in channel.nodeSnapshot()) {
            if (node is JobCancellationHandler) {
                yield(node.childJob)
            }
        }
    }
}
