package unnamed;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A video encoder fed through its input Surface, which the renderer draws into. Its parameter
 * sets go to configurator when the output format is known.
 */
public final class VideoEncoder extends CodecSession {
    public VideoCodecType codec = VideoCodecType.H264;
    public DecoderConfigurator configurator;
    public Surface inputSurface;

    public VideoEncoder(String name) {
        super(name);
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate) {
        String mime = codec == VideoCodecType.H265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        return prepare(format);
    }

    @Override
    protected void onCreated(MediaCodec codec) {
        codec.setCallback(new AudioCodecCallback(this));
    }

    @Override
    protected void onConfigured(MediaCodec codec) {
        inputSurface = codec.createInputSurface();
    }

    @Override
    public void start() {
        mediaCodec.start();
        running = true;
    }

    @Override
    public void stop() {
        super.stop();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /** Input comes through the Surface, so the codec asks for no input buffers. */
    @Override
    public void queueInput(MediaCodec codec, int index) {
    }

    @Override
    public void writeOutput(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        FrameDispatcher dispatcher = output;
        if (dispatcher != null) {
            dispatcher.enqueue(buffer, frameInfo(info), AudioVideoKind.VIDEO);
        }
    }

    /**
     * H.264 gives sps in csd-0 and pps in csd-1; H.265 gives vps, sps and pps together in csd-0,
     * split here at their start codes.
     */
    @Override
    public void applyOutputFormat(MediaFormat format) {
        super.applyOutputFormat(format);
        ByteBuffer first = format.getByteBuffer("csd-0");
        if (first == null || configurator == null) {
            return;
        }
        if (codec == VideoCodecType.H265) {
            ArrayList<ByteBuffer> units = splitNalUnits(first);
            if (units.size() >= 3) {
                configurator.configureDecoder(units.get(1), units.get(2), units.get(0));
            }
            return;
        }
        configurator.configureDecoder(first, format.getByteBuffer("csd-1"), null);
    }

    /** Each returned buffer starts at a 00 00 00 01 start code. */
    private static ArrayList<ByteBuffer> splitNalUnits(ByteBuffer buffer) {
        ArrayList<Integer> starts = new ArrayList<>();
        int limit = buffer.limit();
        for (int i = buffer.position(); i + 3 < limit; i++) {
            if (buffer.get(i) == 0 && buffer.get(i + 1) == 0 && buffer.get(i + 2) == 0 && buffer.get(i + 3) == 1) {
                starts.add(i);
            }
        }
        ArrayList<ByteBuffer> units = new ArrayList<>();
        for (int n = 0; n < starts.size(); n++) {
            ByteBuffer unit = buffer.duplicate();
            unit.position(starts.get(n));
            unit.limit(n + 1 < starts.size() ? starts.get(n + 1) : limit);
            units.add(unit.slice());
        }
        return units;
    }
}
