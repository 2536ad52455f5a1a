/*
 * Runs every byte of a BinaryInput through a Cipher and collects the output in a new BufferWriter.
 * transform borrows an input buffer and an output buffer from two pools. It then loops: it reads
 * input, feeds it to cipher.update and appends the output, and it finishes with doFinal once the
 * input is drained. The finally block returns both buffers to their pools, except an output buffer
 * that was replaced by a larger dedicated one.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public abstract class CipherStreamUtils {
    public static final ByteBufferPool bufferPool = new ByteBufferPool();

    public static final BufferWriter transform(BinaryInput binaryInput, Cipher cipher, Transformer transformer) throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        ByteBuffer input = (ByteBuffer)BufferPools.pool.borrow();
        ObjectPool pool = bufferPool;
        Object output = pool.borrow();
        boolean pooled = true;
        try {
            BufferWriter bufferWriter = new BufferWriter();
            ((Buffer)input).clear();
            // Whatever the transformer writes lands ahead of all cipher output.
            transformer.apply(bufferWriter);
            while (true) {
                int read;
                if (input.hasRemaining()) {
                    // read is the number of bytes readAvailable added, measured as the drop in
                    // remaining space.
                    int before = input.remaining();
                    TranslationRouteUtils.readAvailable(binaryInput, input);
                    read = before - input.remaining();
                } else {
                    read = 0;
                }
                ((Buffer)input).flip();
                // Finishes only when the flipped buffer is empty and the source reports nothing
                // more.
                if (!input.hasRemaining() && (read == -1 || binaryInput.exhausted())) {
                    input.hasRemaining();
                    ((ByteBuffer)output).hasRemaining();
                    // getOutputSize(0) is how many bytes doFinal may still emit; with 0, nothing
                    // more is written.
                    int finalSize = cipher.getOutputSize(0);
                    if (finalSize != 0) {
                        // Final output too large for the pooled buffer comes from the array form
                        // of doFinal instead.
                        if (finalSize > ((ByteBuffer)output).capacity()) {
                            byte[] bytes = cipher.doFinal();
                            ResultHelper.writeBytes(bufferWriter, bytes);
                            return bufferWriter;
                        }
                        ((Buffer)(ByteBuffer)output).clear();
                        cipher.doFinal(ByteBuffer.allocate(0), (ByteBuffer)output);
                        ((Buffer)(ByteBuffer)output).flip();
                        // If the buffer form produced no bytes, the array form of doFinal is
                        // called and its bytes are written instead.
                        if (!((ByteBuffer)output).hasRemaining()) {
                            byte[] bytes = cipher.doFinal();
                            ResultHelper.writeBytes(bufferWriter, bytes);
                            return bufferWriter;
                        }
                        ResultHelper.writeBytes(bufferWriter, drain((ByteBuffer)output));
                    }
                    return bufferWriter;
                }
                ((Buffer)(ByteBuffer)output).clear();
                // After clear, remaining is the full capacity. For example, 100 bytes needed
                // against a 64-byte buffer switches to a dedicated heap buffer of exactly 100
                // bytes.
                if (cipher.getOutputSize(input.remaining()) > ((ByteBuffer)output).remaining()) {
                    // The pooled buffer is too small; switch to a dedicated one.
                    if (pooled) {
                        pool.recycle(output);
                    }
                    output = ByteBuffer.allocate(cipher.getOutputSize(input.remaining()));
                    // From here on the output buffer is not pooled, so finally must not recycle
                    // it; later rounds reuse it while it stays large enough.
                    pooled = false;
                }
                cipher.update(input, (ByteBuffer)output);
                ((Buffer)(ByteBuffer)output).flip();
                ResultHelper.writeBytes(bufferWriter, drain((ByteBuffer)output));
                // compact moves any bytes update did not consume to the front and puts the buffer
                // back in fill mode for the next read.
                input.compact();
            }
        }
        finally {
            // The input buffer always returns to its pool; the output buffer returns only if it
            // still came from bufferPool.
            BufferPools.pool.recycle(input);
            if (pooled) {
                pool.recycle(output);
            }
        }
    }

    /** The remaining bytes of buffer, which is left empty. */
    public static byte[] drain(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
