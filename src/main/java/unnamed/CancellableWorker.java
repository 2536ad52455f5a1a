package unnamed;

/**
 * The paced audio source of a live stream. While cancelled (the running flag) is set, a worker
 * thread hands out a 20 ms PCM frame at a time: silence when idle, queued translated audio when
 * not paused, and sentence audio from timer when paused. ticks tags the display updates of one
 * run, and generation tells a stopped worker thread from the current one. Guarded by lock.
 */
public final class CancellableWorker {
    public final Object lock = new Object();
    public final PcmRingBuffer queue = new PcmRingBuffer(1);
    public final AudioSessionQueue timer = new AudioSessionQueue();
    /** Told the ticks value when playback stops on its own. */
    public final ConnectionIdConsumer source;
    public final DeferredPoster sink;
    public boolean cancelled;
    public boolean idle;
    public boolean paused;
    public long ticks;
    public long generation;
    public Thread worker;

    public CancellableWorker(ConnectionIdConsumer source, DeferredPoster sink) {
        this.source = source;
        this.sink = sink;
    }

    /** Starts the worker thread that feeds callback, unless it is already running. */
    public void start(ResultCallback callback) {
        Thread thread;
        synchronized (this.lock) {
            if (this.cancelled) {
                return;
            }
            this.cancelled = true;
            this.generation++;
            thread = new Thread(new TaskRunnable2(this, this.generation, callback, 8), "live-audio");
            this.worker = thread;
        }
        thread.start();
    }

    /** Stops the worker thread and drops all buffered audio. */
    public void cancel() {
        Thread thread;
        synchronized (this.lock) {
            this.cancelled = false;
            this.generation++;
            thread = this.worker;
            this.worker = null;
            this.queue.clear();
            this.timer.reset();
            this.idle = true;
            this.paused = false;
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    /** Drops buffered audio and starts a new display run; updates of the old run are dropped. */
    public void reset() {
        synchronized (this.lock) {
            this.queue.clear();
            this.timer.reset();
            this.idle = false;
            this.paused = false;
            this.ticks++;
        }
    }
}
