package unnamed

import java.net.SocketAddress
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel

/**
 * A non-blocking TCP channel whose connect() suspends on the SelectorHost until the connection
 * is made.
 */
class SocketConnection(
    private val socket: SocketChannel,
    private val host: SelectorHost,
    val options: RetryState,
) : SelectableSocket(socket) {

    suspend fun connect(address: SocketAddress): SocketConnection {
        if (socket.connect(address)) return this
        interestOp(SelectionKey.OP_CONNECT, true)
        host.select(this, SelectionKey.OP_CONNECT)
        while (!socket.finishConnect()) {
            host.select(this, SelectionKey.OP_CONNECT)
        }
        interestOp(SelectionKey.OP_CONNECT, false)
        return this
    }
}
