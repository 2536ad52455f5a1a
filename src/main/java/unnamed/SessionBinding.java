package unnamed;

/** 将 {@code BinaryInput} 与对应的 {@code BufferWriter} 成对保存。 */
public final class SessionBinding {
    /**
     * Both references are fixed at construction and never checked for null.
     */
    public final BinaryInput source;
    public final BufferWriter sink;

    public SessionBinding(BinaryInput source, BufferWriter sink) {
        this.source = source;
        this.sink = sink;
    }
}
