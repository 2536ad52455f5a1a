/*
 * Turns a raw detection and an audio analysis into nullable levels and flags. The signal level is
 * null when the result is not ok, not finite, or at or below -119. The noise level and clipping
 * count only for settled results. rejected needs a count of at least 2, and signalFault means kind
 * 5.
 */
package unnamed;

public final class RecognitionResult {

    public final boolean ambient;
    public final boolean signalFault;
    public final boolean noSpeech;
    public final Double noiseLevel;
    public final boolean rejected;
    public final Double signalLevel;
    public final boolean clipping;

    public RecognitionResult(DetectionResult raw, AudioLevelAnalyzer analyzer) {
        boolean partial = raw.partial;
        boolean on = true;
        double level = raw.level;
        boolean ok = raw.ok;
        String state = raw.state;
        final AudioLevelAnalyzer audio = analyzer;
        // A partial, candidate or transiently rejected result is not settled yet.
        boolean unsettled = ((partial || state.equals("candidate")) || state.equals("transient_rejected"));
        this.signalLevel = (!ok || !Double.isFinite(level) || level <= -119.0d) ? null :  Double.valueOf(level);
        double peak = audio.peak;
        double rmsDb = audio.rmsDb;
        final boolean silent = peak == 0.0d;
        this.noSpeech = silent;
        this.noiseLevel = (!ok || unsettled || !Double.isFinite(rmsDb)) ? null :  Double.valueOf(rmsDb);
        this.rejected = (!raw.hasCount || raw.count < 2) ? false : on;
        this.signalFault = (raw.kind == 5) ? on : false;
        this.clipping = (!audio.clipping || unsettled ? false : on);
        this.ambient = state.equals("ambient_noise");
    }
}
