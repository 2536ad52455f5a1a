package unnamed;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Video codec config from parameter sets, start codes stripped: kind 0 is H.264 (sps, pps) and
 * kind 1 is H.265 (vps, sps, pps as given).
 */
public final class ParameterSetConfig {
    public final int kind;
    public List<ByteBuffer> payload;

    public ParameterSetConfig(int kind) {
        this.kind = kind;
    }
}
