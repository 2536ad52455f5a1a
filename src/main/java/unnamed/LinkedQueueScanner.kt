package unnamed

class LinkedQueueScanner(
    private val channel: Connector,
) : Sequence<Connector> {
    // Yields the job of every child node attached to the channel's current state
    override fun iterator(): Iterator<Connector> = kotlin.sequences.iterator {
        val state = channel.state
        if (state is ChildNode) {
            yield(state.job)
            return@iterator
        }
        if (state !is IncompleteState) {
            return@iterator
        }
        val list = state.list ?: return@iterator
        // The list is circular with its head as sentinel; the walk ends back at the head and skips
        // non-child nodes.
        var node = list.next as ListNode
        while (node != list) {
            if (node is ChildNode) {
                yield(node.job)
            }
            node = node.nextNode
        }
    }
}
