package unnamed;

/**
 * One binary TTS response frame: message type, serialization, event code, detail code (the
 * error code of an error frame), session or sentence id, and payload (audio for audio frames).
 */
public final class ResponseFrame {
    public final int type;
    public final int status;
    public final int code;
    public final long detail;
    public final String sentenceId;
    public final byte[] audio;

    public ResponseFrame(int type, int status, int code, long detail, String sentenceId, byte[] audio) {
        this.type = type;
        this.status = status;
        this.code = code;
        this.detail = detail;
        this.sentenceId = sentenceId;
        this.audio = audio;
    }
}
