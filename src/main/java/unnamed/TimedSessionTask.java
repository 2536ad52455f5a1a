package unnamed;

/**
 * A task posted to the main thread for one live session (LiveStreamController.postForSession).
 * It runs only while the controller still has that session generation and, unless
 * outputGeneration is -1, while the running output is still on the generation the task was
 * queued for: the audio output's generation, or the stream worker's display run (ticks). A reset
 * of the output drops its queued updates.
 */
public final class TimedSessionTask implements Runnable {
    public final int kind;
    public final LiveStreamController controller;
    public final long sessionGeneration;
    public final long outputGeneration;
    public final Runnable task;

    public TimedSessionTask(LiveStreamController controller, long sessionGeneration, long outputGeneration, Runnable task, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.sessionGeneration = sessionGeneration;
        this.outputGeneration = outputGeneration;
        this.task = task;
    }

    @Override
    public final void run() {
        LiveStreamController controller = this.controller;
        if (controller.released || controller.generation != sessionGeneration) {
            return;
        }
        if (outputGeneration != -1L) {
            long current = -1L;
            TranslationAudioOutput audio = controller.audioSession;
            CancellableWorker worker = controller.channelSession;
            if (audio != null) {
                synchronized (audio.lock) {
                    current = audio.generation;
                }
            } else if (worker != null) {
                synchronized (worker.lock) {
                    current = worker.ticks;
                }
            }
            if (current != outputGeneration) {
                return;
            }
        }
        task.run();
    }
}
