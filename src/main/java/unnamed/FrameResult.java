package unnamed;

/**
 * One message read back: the chunk header it came under (source), its body bytes (payload) and
 * the message's own header (metadata).
 */
public final class FrameResult {
    public ChunkHeader source;
    public byte[] payload;
    public ChunkHeader metadata;
}
