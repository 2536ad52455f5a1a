package unnamed;

/**
 * Audio codecs the stream can carry.
 */
public enum AudioCodecType {
    AAC
}
