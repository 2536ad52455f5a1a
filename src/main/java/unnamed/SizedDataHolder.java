package unnamed;

/**
 * Response body with a fixed length and content but no content type.
 */
public final class SizedDataHolder extends ResponseBody {
    public final Buffer2 content;
    public final long length;

    public SizedDataHolder(long length, Buffer2 content) {
        this.length = length;
        this.content = content;
    }

    @Override
    public final long getLength() {
        return length;
    }

    @Override
    public final ContentType getMetadata() {
        // Always null, because no media type is known for this body.
        return null;
    }

    @Override
    public final BufferedSource getContent() {
        return content;
    }
}
