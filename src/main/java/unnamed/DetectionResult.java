package unnamed;

/**
 * VoiceActivityDetector's decision for one frame. state is the reason, kind the frame class,
 * level the detector's noise floor (ok once calibrated), and count the frames a rejection
 * covers.
 */
public class DetectionResult {
    public final boolean accepted;
    public final boolean partial;
    public final boolean ok;
    public final double level;
    public final String state;
    public final int kind;
    public final boolean hasCount;
    public final int count;

    public DetectionResult(VoiceActivityDetector detector, StatusRecord current, String reason, int count) {
        this.accepted = detector.inSpeech;
        this.partial = detector.inSpeech;
        this.ok = detector.calibrated;
        this.level = detector.noiseFloor;
        this.state = reason;
        this.kind = current.code;
        this.hasCount = count > 0;
        this.count = count;
    }

    @Override
    public String toString() {
        return "DetectionResult(state=" + state + ", kind=" + kind + ", accepted=" + accepted + ", level=" + level + ", count=" + count + ")";
    }
}
