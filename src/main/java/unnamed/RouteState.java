package unnamed;

/**
 * The audio route a translation output must keep: outputId is the device the sound goes out on,
 * expectedId the microphone it is captured from. confirmed is set once the route has been seen as
 * expected; failed (output) or changed (capture) once it has been seen elsewhere, which is final.
 */
public final class RouteState {
    public final int outputId;
    public final int expectedId;
    public boolean confirmed;
    public boolean failed;
    public boolean changed;

    /** Made as TranslationAudioOutput makes it: the capture device's id first, then the output's. */
    public RouteState(int expectedId, int outputId) {
        this.outputId = outputId;
        this.expectedId = expectedId;
    }

    public synchronized boolean isStopped() {
        return this.failed || this.changed;
    }

    public synchronized boolean hasChanged() {
        return this.failed || this.changed;
    }

    public synchronized boolean hasFailed() {
        return this.failed;
    }

    /** The output route has been confirmed and not lost. */
    public synchronized boolean isReady() {
        return this.confirmed && !this.failed;
    }

    /** Confirmed, and neither the output nor the capture route has moved. */
    public synchronized boolean isActive() {
        return this.confirmed && !this.failed && !this.changed;
    }
}
