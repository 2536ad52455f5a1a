package unnamed;

import java.util.LinkedHashSet;

/**
 * Feeds the split-TTS socket of a Volc voice audition into its TrialEngine through the same
 * listener the Qwen audition uses: audio chunks are collected under their ids, and when the
 * sentence is done (onFailure carries its id, as in LimitedSource) or the socket closes first,
 * every chunk is marked complete and playback starts.
 */
public final class TtsEventForwarder implements SocketListener {
    public final TrialEngine engine;
    public final AudioStreamListener stream;
    public final LinkedHashSet<String> chunkIds = new LinkedHashSet<>();

    public TtsEventForwarder(TrialEngine engine) {
        this.engine = engine;
        this.stream = new AudioStreamListener(engine);
    }

    @Override
    public final void onBinary(String chunkId, byte[] audio) {
        chunkIds.add(chunkId);
        stream.onBinary2(chunkId, audio);
    }

    @Override
    public final void onClose() {
        // The sentence already completed; the close that follows it is expected.
        if (engine.finished) {
            return;
        }
        for (String chunkId : chunkIds) {
            stream.onRemove(chunkId);
        }
        chunkIds.clear();
        engine.finished = true;
        stream.onReset();
    }

    @Override
    public final void onError(String message) {
        engine.handler.post(() -> engine.fail(message));
    }

    @Override
    public final void onFailure(String sentenceId) {
        onClose();
    }
}
