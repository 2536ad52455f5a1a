package unnamed;

/**
 * Spectral and pitch features of one PCM16 frame, as VoiceFrameDetector.computeFeatures measures
 * them. Ratios are 0..1; levelDb stays -120 for a frame with no energy.
 */
public final class FrameFeatures {
    public double levelDb;
    /** Spectral flatness over 94–4000 Hz: near 1 for noise, near 0 for tonal spectra. */
    public double noiseRatio;
    /** Spectral flatness of the lowest bins, about 94–297 Hz. */
    public double roughness;
    /** Share of power up to 250 Hz. */
    public double fluctuation;
    /** Share of power in the voice band, 312–3390 Hz. */
    public double tonality;
    /** Share of power in the strongest three adjacent bins. */
    public double concentration;
    /** Frequency of the strongest bin, in Hz. */
    public double centroid;
    /** Best normalised autocorrelation over the pitch lags. */
    public double periodicity;
    /** How far the best autocorrelation stands above its neighbourhood. */
    public double peakiness;
    /** Pitch in Hz from the best lag. */
    public double pitch;

    @Override
    public String toString() {
        return "FrameFeatures(levelDb=" + levelDb + ", noiseRatio=" + noiseRatio + ", roughness=" + roughness + ", fluctuation=" + fluctuation + ", tonality=" + tonality + ", concentration=" + concentration + ", centroid=" + centroid + ", periodicity=" + periodicity + ", peakiness=" + peakiness + ", pitch=" + pitch + ")";
    }
}
