/*
 * Routes asynchronous MediaCodec callbacks for an audio codec into the shared CodecSession. The
 * session fills input slots, is offered each output buffer for writing and is handed format
 * changes. An IllegalStateException from either buffer path goes to the session's error handler,
 * while codec errors go to the session's poster only when one is set.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public final class AudioCodecCallback extends MediaCodec.Callback {
    public final CodecSession service;

    public AudioCodecCallback(CodecSession service) {
        this.service = service;
    }

    @Override
    public final void onError(MediaCodec codec, MediaCodec.CodecException e) {
        // With no callback the codec error is dropped.
        DeferredPoster reporter = service.callback;
        if (reporter != null) {
            reporter.host.postDelayed(reporter.generation, new CodecFailureReporter(reporter, 0));
        }
    }

    @Override
    public final void onInputBufferAvailable(MediaCodec codec, int index) {
        try {
            service.queueInput(codec, index);
        } catch (IllegalStateException e) {
            service.onCodecError(e);
        }
    }

    @Override
    public final void onOutputBufferAvailable(MediaCodec codec,
                                              int index, MediaCodec.BufferInfo info) {
        try {
            ByteBuffer buffer = codec.getOutputBuffer(index);
            if (service.shouldWriteOutput(buffer, info)) {
                service.writeOutput(buffer, info);
            }
            // Released whether or not the buffer was written, so the codec gets its output slot
            // back.
            codec.releaseOutputBuffer(index, false);
        } catch (IllegalStateException e) {
            service.onCodecError(e);
        }
    }

    @Override
    public final void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        service.applyOutputFormat(format);
    }
}
