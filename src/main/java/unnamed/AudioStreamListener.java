/*
 * Passes stream events from an audio trial connection into its `TrialEngine`. Open and error go
 * straight to the engine, while close counts as a failure only if the engine is neither finished
 * nor completed. Incoming chunks are appended to the engine's `audioBuffer`, and removals move a
 * chunk id from `chunkIds` to `pendingIds`. Buffer rejections and resets are posted to the
 * engine's handler as `AudioTrialTask` with codes 1, 0 and 2, rather than being handled on the
 * stream's thread.
 */
package unnamed;

public final class AudioStreamListener implements StreamListener {
    public final TrialEngine owner;

    public AudioStreamListener(TrialEngine trialEngine) {
        this.owner = trialEngine;
    }

    @Override
    public final void onOpen() {
        this.owner.handleOpen();
    }

    @Override
    public final void onClose() {
        TrialEngine trialEngine = this.owner;
        // A close after the trial already ended normally is expected and ignored.
        if (trialEngine.finished || trialEngine.completed) {
            return;
        }
        trialEngine.fail("千问未确认完整结束，试听未播放");
    }

    @Override
    public final void onError(String message) {
        this.owner.fail(message);
    }

    @Override
    public final void onBinary2(String chunkId, byte[] audio) {
        TrialEngine trialEngine = this.owner;
        try {
            trialEngine.audioBuffer.appendChunk(chunkId, audio);
        } catch (IllegalArgumentException e) {
            trialEngine.handler.post(new AudioTrialTask(this, 1));
        }
    }

    @Override
    public final void onFlag(String name, boolean value) {
    }

    @Override
    public final void onRemove(String chunkId) {
        TrialEngine trialEngine = this.owner;
        try {
            AudioChunkBuffer audioChunkBuffer = trialEngine.audioBuffer;
            // Locks the buffer itself, so the closed check and the move between the two id
            // collections happen as one step.
            synchronized (audioChunkBuffer) {
                // Once the buffer is closed, removals are dropped silently.
                if (!audioChunkBuffer.closed) {
                    // Removing an id that was never appended, or was already removed, throws; the
                    // catch below turns that into a code 0 task.
                    if (!audioChunkBuffer.chunkIds.remove(chunkId)) {
                        throw new IllegalArgumentException("试听音频句子未完整返回");
                    }
                    audioChunkBuffer.pendingIds.add(chunkId);
                }
            }
        } catch (IllegalArgumentException e) {
            trialEngine.handler.post(new AudioTrialTask(this, 0));
        }
    }

    @Override
    public final void onReset() {
        this.owner.handler.post(new AudioTrialTask(this, 2));
    }
}
