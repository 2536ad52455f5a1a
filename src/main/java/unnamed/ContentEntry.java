/*
 * Response body built from a content type string, a length and a source: contentLength returns
 * timestamp and source returns header.
 */
package unnamed;

public final class ContentEntry extends ResponseBody {
    public final String rawValue;
    public final long timestamp;
    public final ByteSourceReader header;

    public ContentEntry(String str, long j, ByteSourceReader bufferedSource2) {
        this.rawValue = str;
        this.timestamp = j;
        this.header = bufferedSource2;
    }

    @Override
    public final long contentLength() {
        return this.timestamp;
    }

    @Override
    public final MediaType contentType() {
        String str = this.rawValue;
        // The type is parsed again on every call. A null string, or one that parseMediaType
        // rejects, gives null.
        if (str != null) {
            RegexMatcher pattern = MediaType.MATCHER;
            try {
                return TranslationRouteUtils.parseMediaType(str);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public final BufferedSource source() {
        return this.header;
    }
}
