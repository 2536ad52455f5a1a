package unnamed;

/**
 * Video codecs the stream can carry.
 */
public enum VideoCodecType {
    H264,
    H265
}
