package unnamed;

/**
 * Header kinds of two framings. TYPE_0..TYPE_3 are the RTMP chunk header formats (fmt, the top
 * two bits of the basic header). The rest are AV1 OBU types by their 4-bit code; chunk formats
 * carry code -1 so an OBU lookup never finds them.
 */
public enum FrameType {
    TYPE_0(0, -1),
    TYPE_1(1, -1),
    TYPE_2(2, -1),
    TYPE_3(3, -1),
    SEQUENCE_HEADER(-1, 1),
    TEMPORAL_DELIMITER(-1, 2),
    FRAME_HEADER(-1, 3),
    TILE_GROUP(-1, 4),
    METADATA(-1, 5),
    FRAME(-1, 6),
    REDUNDANT_FRAME_HEADER(-1, 7),
    TILE_LIST(-1, 8),
    PADDING(-1, 15),
    RESERVED(-1, -1);

    public final int format;
    public final int code;

    FrameType(int format, int code) {
        this.format = format;
        this.code = code;
    }
}
