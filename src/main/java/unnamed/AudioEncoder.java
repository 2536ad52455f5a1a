package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The stream's audio encoder. It takes the paced PCM16 frames (24 kHz mono, 960 bytes per 20 ms)
 * handed to onResult and runs the codec on its own thread.
 */
public final class AudioEncoder extends CodecSession implements ResultCallback {
    public static final int SAMPLE_RATE = 24000;
    public AudioCodecType codec = AudioCodecType.AAC;
    public final LinkedBlockingQueue<Result> input = new LinkedBlockingQueue<>(50);
    public long lastTimeUs;

    public AudioEncoder() {
        super("audio encoder");
    }

    public boolean prepareAudio(int bitrate) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 960 * 4);
        return prepare(format);
    }

    @Override
    public void start() {
        input.clear();
        mediaCodec.start();
        running = true;
        new Thread(new TaskRunner2(0, this), name).start();
    }

    /** A frame that finds the queue full is dropped, so a stalled codec does not grow memory. */
    @Override
    public void onResult(Result result) {
        if (running) {
            input.offer(result);
        }
    }

    @Override
    public void queueInput(MediaCodec codec, int index) {
        Result frame;
        try {
            frame = input.poll(20L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            frame = null;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        if (frame == null || buffer == null) {
            // No audio yet: the buffer goes back empty.
            codec.queueInputBuffer(index, 0, 0, lastTimeUs, 0);
            return;
        }
        buffer.clear();
        int size = Math.min(frame.size, buffer.remaining());
        buffer.put(frame.data, 0, size);
        lastTimeUs = frame.timeUs;
        codec.queueInputBuffer(index, 0, size, frame.timeUs, 0);
    }

    @Override
    public void writeOutput(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        FrameDispatcher dispatcher = output;
        if (dispatcher != null) {
            dispatcher.enqueue(buffer, frameInfo(info), AudioVideoKind.AUDIO);
        }
    }
}
