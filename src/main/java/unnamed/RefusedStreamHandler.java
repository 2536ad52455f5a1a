/*
 * Closes every stream passed to process with error code REFUSED_STREAM.
 */
package unnamed;

/**
 * Refuses every incoming stream.
 */
public final class RefusedStreamHandler extends Task {

    @Override public final void process(Http2Stream stream) throws java.io.IOException {
        stream.close(ErrorCode.REFUSED_STREAM, null);
    }
}
