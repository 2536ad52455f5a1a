package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A MediaCodec encoder whose output goes to the stream's FrameDispatcher. The audio encoder runs
 * it synchronously on its own thread through processNext; the video encoder uses the codec's
 * callbacks (AudioCodecCallback). callback is told when the codec fails.
 */
public abstract class CodecSession {
    public final String name;
    public volatile boolean running;
    public MediaCodec mediaCodec;
    public MediaFormat format;
    public DeferredPoster callback;
    public FrameDispatcher output;

    protected CodecSession(String name) {
        this.name = name;
    }

    /** Creates and configures the codec for format; false when the device has no such encoder. */
    public boolean prepare(MediaFormat format) {
        MediaCodec created = null;
        try {
            created = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            onCreated(created);
            created.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.mediaCodec = created;
            this.format = format;
            onConfigured(created);
            return true;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            if (created != null && created != mediaCodec) {
                created.release();
            }
            return false;
        }
    }

    /** Runs before configure; the video encoder sets its callback here. */
    protected void onCreated(MediaCodec codec) {
    }

    /** Runs between configure and start; the video encoder takes its input surface here. */
    protected void onConfigured(MediaCodec codec) {
    }

    public abstract void start();

    public void stop() {
        running = false;
        MediaCodec codec = mediaCodec;
        mediaCodec = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
                // Already stopped or failed; release below still frees it.
            }
            codec.release();
        }
    }

    /** One synchronous step: feed one input buffer if one is free, then drain the output. */
    public void processNext() {
        MediaCodec codec = mediaCodec;
        if (codec == null) {
            return;
        }
        int inputIndex = codec.dequeueInputBuffer(10_000L);
        if (inputIndex >= 0) {
            queueInput(codec, inputIndex);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int outputIndex = codec.dequeueOutputBuffer(info, 0L);
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                applyOutputFormat(codec.getOutputFormat());
            } else if (outputIndex >= 0) {
                ByteBuffer buffer = codec.getOutputBuffer(outputIndex);
                if (shouldWriteOutput(buffer, info)) {
                    writeOutput(buffer, info);
                }
                codec.releaseOutputBuffer(outputIndex, false);
            } else {
                return;
            }
        }
    }

    public abstract void queueInput(MediaCodec codec, int index);

    /** Config buffers and empty buffers are not frames. */
    public boolean shouldWriteOutput(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        return buffer != null && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0;
    }

    public abstract void writeOutput(ByteBuffer buffer, MediaCodec.BufferInfo info);

    public void applyOutputFormat(MediaFormat format) {
        this.format = format;
    }

    public void onCodecError(IllegalStateException e) {
        fail(e);
    }

    /** The codec left the executing state: stop it and report the broken encoder. */
    public void fail(IllegalStateException e) {
        boolean wasRunning = running;
        stop();
        DeferredPoster reporter = callback;
        if (wasRunning && reporter != null) {
            reporter.host.postDelayed(reporter.generation, new CodecFailureReporter(reporter, 1));
        }
    }

    protected final FrameInfo frameInfo(MediaCodec.BufferInfo info) {
        return new FrameInfo(info.offset, info.size, info.presentationTimeUs, ContinuationHelpers.isKeyFrame(info), info.flags);
    }
}
