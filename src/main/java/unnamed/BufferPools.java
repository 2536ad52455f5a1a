/*
 * Holds one shared ByteBufferPool, created with both arguments 4096 when the class loads.
 */
package unnamed;

public abstract class BufferPools {
    public static final ByteBufferPool pool = new ByteBufferPool(4096, 4096);

    static {
        new ByteBufferPool(2048, 65535);
    }
}
