/*
 * Declares a byte-channel contract: connect, upgrade to TLS, close, flush, and read or write
 * bytes, shorts, ints, blocks and packets. Each operation takes a completion object and returns
 * Object, leaving the form of the result to each implementation.
 */
package unnamed;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

public abstract class Codec {
    public abstract Object connect(AbstractChildJob completion);
    /**
     * Besides I/O errors, the TLS step may fail with key-store or missing-algorithm errors.
     */
    public abstract Object startTls(AbstractChildJob hashFunc) throws IOException, KeyStoreException, NoSuchAlgorithmException;
    public abstract Object close(boolean inPadding, AbstractChildJob outPadding);
    public abstract boolean isOpen();
    public abstract Object flush(AbstractChildJob job) throws IOException;
    public abstract Object readByte(Connector bufferedSink) throws IOException;
    public abstract Object readShort(Connector data) throws IOException;
    public abstract Object readInt(Connector data) throws IOException;
    public abstract Object writeFully(byte[] data, AbstractChildJob completion) throws IOException;
    public abstract Object writeByte(int data, AbstractChildJob completion);
    /**
     * Reads into a caller buffer from sourcePos for size bytes, with a ByteContinuation rather
     * than a job as completion.
     */
    public abstract Object readAvailable(byte[] sourceBuffer, int sourcePos, int size, ByteContinuation completion);
    public abstract Object writeBytes(byte[] data, AbstractChildJob completion);
    public abstract Object readPacket(int windowSize, AbstractChildJob dataFrameHeaderPacker) ;
    public abstract Object readBlock(int windowSize, AbstractChildJob dataFrameHeaderPacker);
    public abstract Object skipBytes(int windowSize, AbstractChildJob dataFrameHeaderPacker);

}
