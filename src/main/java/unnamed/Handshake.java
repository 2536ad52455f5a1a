package unnamed;

/**
 * One TLS handshake message: its type and its body.
 */
public final class Handshake {
    public HandshakeType type = HandshakeType.HelloRequest;
    public BufferWriter packet = new BufferWriter();
}
