package unnamed;

/**
 * One decoded protobuf response frame (see ResultHelper.parseFrame): status code, raw data,
 * message, start and end time, and the nested result's value and text.
 */
public final class ProtoFrame {
    public final int code;
    public final byte[] data;
    public final String message;
    public final long startTime;
    public final long endTime;
    public final long innerValue;
    public final String innerText;

    public ProtoFrame(int code, byte[] data, String message, long startTime, long endTime, long innerValue, String innerText) {
        this.code = code;
        this.data = data;
        this.message = message;
        this.startTime = startTime;
        this.endTime = endTime;
        this.innerValue = innerValue;
        this.innerText = innerText;
    }
}
