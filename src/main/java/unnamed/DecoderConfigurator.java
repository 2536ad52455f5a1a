/*
 * Turns parameter-set buffers into a codec configuration on the owning Camera's stream client, and
 * sends results on to the camera's result listener. Only kind 2 configures anything. Other kinds
 * return at once. The client metadata's video codec ordinal picks the configuration shape, and the
 * result replaces the client's codecConfig.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class DecoderConfigurator implements ResultCallback {
    public final int kind;
    public final Camera owner;

    public DecoderConfigurator(Camera camera, int i) {
        this.kind = i;
        this.owner = camera;
    }

    @Override
    public void onResult(Result result) {
        this.owner.getResultListener().onResult(result);
    }

    public void configureDecoder(ByteBuffer byteBuffer, ByteBuffer byteBuffer2, ByteBuffer byteBuffer3) {
        ByteBuffer byteBuffer4;
        if (this.kind != 2) {
            return;
        }
        // duplicate gives each copy its own position and limit over the same content, so the
        // caller's buffer positions are left as they were.
        ByteBuffer duplicate = byteBuffer.duplicate();
        ByteBuffer byteBuffer5 = null;
        if (byteBuffer2 != null) {
            byteBuffer4 = byteBuffer2.duplicate();
        } else {
            byteBuffer4 = null;
        }
        if (byteBuffer3 != null) {
            byteBuffer5 = byteBuffer3.duplicate();
        }
        StreamClient frameDispatcher = this.owner.client;
        int ordinal = frameDispatcher.metadata.videoCodec.ordinal();
        if (ordinal == 0) {
            // Ordinal 0 needs the second buffer. Without it, the error helper is called and
            // codecConfig is left unchanged.
            if (byteBuffer4 == null) {
                ErrorLogger.failIllegalArgument("pps can't be null with h264");
                return;
            }
            ParameterSetConfig h264Config = new ParameterSetConfig(0);
            // List order is first buffer then second, each passed through stripNalStartCode.
            h264Config.payload = LiveTranslatorUtils.listOf(new ByteBuffer[]{ContinuationHelpers.stripNalStartCode(duplicate), ContinuationHelpers.stripNalStartCode(byteBuffer4)});
            frameDispatcher.codecConfig = h264Config;
        } else if (ordinal == 1) {
            // Ordinal 1 needs both the second and third buffers. The list order is first, second,
            // third.
            if (byteBuffer5 == null || byteBuffer4 == null) {
                ErrorLogger.failIllegalArgument("pps or vps can't be null with h265");
                return;
            }
            ParameterSetConfig h265Config = new ParameterSetConfig(1);
            h265Config.payload = LiveTranslatorUtils.listOf(new ByteBuffer[]{ContinuationHelpers.stripNalStartCode(duplicate), ContinuationHelpers.stripNalStartCode(byteBuffer4), ContinuationHelpers.stripNalStartCode(byteBuffer5)});
            frameDispatcher.codecConfig = h265Config;
        } else if (ordinal != 2) {
            // Ordinal 2 takes the default config below. Ordinal 3 stores the first buffer as it
            // is, and ordinal 4 stores it after toCodecBuffer.
            if (ordinal == 3) {
                SingleBufferConfig rawConfig = new SingleBufferConfig(1);
                rawConfig.payload = duplicate;
                frameDispatcher.codecConfig = rawConfig;
            } else if (ordinal == 4) {
                SingleBufferConfig convertedConfig = new SingleBufferConfig(0);
                convertedConfig.payload = ContinuationHelpers.toCodecBuffer(duplicate);
                frameDispatcher.codecConfig = convertedConfig;
            } else {
                // Any ordinal above 4, or a negative one, has no configuration and throws.
                throw new AppException();
            }
        } else {
            frameDispatcher.codecConfig = new DefaultCodecConfig();
        }
    }
}
