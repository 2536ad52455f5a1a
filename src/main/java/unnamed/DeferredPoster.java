package unnamed;

/**
 * Posts the live stream's callbacks to its controller, tagged with the session generation it was
 * made for, so a callback of an ended session is dropped. Each call posts a new instance.
 */
public final class DeferredPoster {
    public final long generation;
    public final LiveStreamController host;

    public DeferredPoster(LiveStreamController host, long generation) {
        this.host = host;
        this.generation = generation;
    }

    public final void postFirst() {
        CameraErrorMessage runnable = new CameraErrorMessage(this, 0);
        this.host.postDelayed(this.generation, runnable);
    }

    public final void postSecond() {
        LiveStatusTask runnable = new LiveStatusTask(this, 0);
        this.host.postDelayed(this.generation, runnable);
    }

    /** Reports a camera connection that closed under the session. */
    public final void post() {
        this.host.postDelayed(this.generation, new CameraErrorMessage(this, 1));
    }
}
