package unnamed;

/**
 * RTMP user control event types by their 2-byte code.
 */
public enum UserControlType {
    STREAM_BEGIN(0),
    STREAM_EOF(1),
    STREAM_DRY(2),
    SET_BUFFER_LENGTH(3),
    STREAM_IS_RECORDED(4),
    PING_REQUEST(6),
    PING_RESPONSE(7),
    BUFFER_EMPTY(31),
    BUFFER_READY(32);

    public static final EnumEntryList entries = new EnumEntryList(values());

    public final int code;

    UserControlType(int code) {
        this.code = code;
    }
}
