package unnamed

/**
 * AccountClient's name for the upgraded connection's buffered source and sink: the first commit's
 * FrameBuffers, built from the exchange through ExchangeCodec.detachStream.
 */
typealias WebSocketStreams = FrameBuffers
