package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * The callback a packetizer hands each FLV packet to: it forwards the packet to handler, a
 * suspend (FlvPacket) -> Unit, with the caller's continuation. kind is the route it serves
 * (0 audio, 1 video).
 */
public final class PacketForwarder implements BiCallback {
    public final Function2<Object, Object, Object> handler;
    public final Connector completion;
    public final int kind;

    /** handler is a suspend (FlvPacket) -> Unit, which is a Function2 with the continuation. */
    @SuppressWarnings("unchecked")
    public PacketForwarder(Object handler, Connector completion, int kind) {
        this.handler = (Function2<Object, Object, Object>) handler;
        this.completion = completion;
        this.kind = kind;
    }

    @Override
    public Object apply(Object packet, Object continuation) {
        return handler.invoke(packet, continuation);
    }
}
