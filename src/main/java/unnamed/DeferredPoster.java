package unnamed;

/**
 * Posts one of two runnables after the same delay. Each call posts a new instance.
 */
public final class DeferredPoster {
    public final long delayMillis;
    public final LiveStreamController controller;

    public DeferredPoster(LiveStreamController controller, long j) {
        this.controller = controller;
        this.delayMillis = j;
    }

    public final void postFirst() {
        CameraErrorMessage runnable = new CameraErrorMessage(this, 0);
        this.controller.postDelayed(this.delayMillis, runnable);
    }

    public final void postSecond() {
        LiveStatusTask runnable = new LiveStatusTask(this, 0);
        this.controller.postDelayed(this.delayMillis, runnable);
    }
}
