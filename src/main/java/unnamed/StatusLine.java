package unnamed;

/**
 * A code with two attached values. VoiceActivityDetector keeps a frame's class in code, its
 * AudioLevelAnalyzer in protocol and its FrameFeatures in message; RotationWatcher keeps the
 * current rotation in code.
 */
public final class StatusLine {
    public int code;
    public final Object protocol;
    public final Object message;

    public StatusLine(int code, Object protocol, Object message) {
        this.code = code;
        this.protocol = protocol;
        this.message = message;
    }

    @Override
    public String toString() {
        return "StatusLine(code=" + code + ", protocol=" + protocol + ", message=" + message + ")";
    }
}
