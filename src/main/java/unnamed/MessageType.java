/*
 * Maps each RTMP message type to the numeric type id carried in the chunk header; Packet stamps
 * this id on written messages and matches read ids against it.
 */
package unnamed;

/**
 * RTMP message type ids.
 */
public enum MessageType {
    SET_CHUNK_SIZE(1),
    ABORT(2),
    ACKNOWLEDGEMENT(3),
    USER_CONTROL(4),
    WINDOW_ACKNOWLEDGEMENT_SIZE(5),
    SET_PEER_BANDWIDTH(6),
    AUDIO(8),
    VIDEO(9),
    DATA_AMF3(15),
    SHARED_OBJECT_AMF3(16),
    COMMAND_AMF3(17),
    DATA_AMF0(18),
    SHARED_OBJECT_AMF0(19),
    COMMAND_AMF0(20),
    AGGREGATE(22);

    public final int id;

    MessageType(int id) {
        this.id = id;
    }
}
