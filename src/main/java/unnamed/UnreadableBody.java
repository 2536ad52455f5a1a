package unnamed;

/**
 * Stands in for a body that was stripped from a response kept only for its headers, such as a
 * prior or network response: type and length stay readable, the bytes do not.
 */
public final class UnreadableBody extends ResponseBody {
    public final MediaType mediaType;
    public final long length;

    public UnreadableBody(MediaType mediaType, long length) {
        this.mediaType = mediaType;
        this.length = length;
    }

    @Override
    public MediaType contentType() {
        return this.mediaType;
    }

    @Override
    public long contentLength() {
        return this.length;
    }

    @Override
    public BufferedSource source() {
        throw new IllegalStateException("Unreadable ResponseBody! These Response objects have bodies that are stripped:\n * Response.cacheResponse\n * Response.networkResponse\n * Response.priorResponse\n * EventSourceListener\n * WebSocketListener\n(It is safe to call contentType() and contentLength() on these response bodies.)");
    }
}
