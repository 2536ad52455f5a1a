package unnamed;

/** A source of bytes that moves at most byteCount bytes into sink per call, -1 at its end. */
public interface ReadableSource extends AutoCloseable {
    long readAtMostTo(BufferWriter sink, long byteCount);

    @Override
    void close();
}
