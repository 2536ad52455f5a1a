/*
 * Response body with a length supplied by the caller, no content type, and the given
 * ByteChunkBuffer as its source.
 */
package unnamed;

public final class SizedDataHolder extends ResponseBody {
    public final ByteChunkBuffer content;
    public final long length;

    public SizedDataHolder(long length, ByteChunkBuffer content) {
        this.length = length;
        this.content = content;
    }

    @Override
    public final long contentLength() {
        return length;
    }

    @Override
    public final MediaType contentType() {
        return null;
    }

    @Override
    public final BufferedSource source() {
        return content;
    }
}
