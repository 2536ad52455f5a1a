package unnamed;

import java.io.Closeable;

/**
 * The body of an HTTP response: its media type (null if unknown), its length (-1 if unknown) and
 * the source its bytes are read from. Closing it closes the source.
 */
public abstract class ResponseBody implements Closeable {
    public static final ResponseBody EMPTY = new SizedDataHolder(0L, new ByteChunkBuffer());

    public abstract MediaType contentType();

    public abstract long contentLength();

    public abstract BufferedSource source();

    @Override
    public void close() {
        HttpUtil.closeQuietly(source());
    }
}
