/*
 * Measures one block of 16-bit PCM samples in a single constructor pass that tracks peak, energy,
 * near-full-scale samples and sign changes, then stores the results in final fields.
 */
package unnamed;

public final class AudioLevelAnalyzer {
    public final double peak;
    public final double rmsDb;
    public final double clipRatio;
    public final double zeroCrossRate;
    public final boolean clipping;

    public AudioLevelAnalyzer(short[] samples) {
        double peak = 0;
        double squareSum = 0;
        int clipping = 0;
        int crossings = 0;
        for (int i = 0; i < samples.length; ++i) {
            // Dividing by 32768 maps samples into [-1, 1); 32767 gives about 0.99997, which is
            // above the 0.98 clip threshold.
            double value = samples[i] / 32768.0;
            double absolute = Math.abs(value);
            squareSum += value * value;
            peak = Math.max(peak, absolute);
            if (absolute >= 0.98) ++clipping;
            if (i > 0 && (samples[i] >= 0) != (samples[i - 1] >= 0)) ++crossings;
        }
        this.peak = peak;
        // Silence and an empty array both give -120 dB, the same floor applied to very quiet
        // input.
        rmsDb = squareSum == 0 ? -120 : Math.max(-120, 20 * Math.log10(Math.sqrt(squareSum / samples.length)));
        clipRatio = (double) clipping / samples.length;
        zeroCrossRate = (double) crossings / Math.max(1, samples.length - 1);
        this.clipping = clipRatio >= 0.01;
    }
}
