/*
 * Runs one of three trial-playback outcomes on the TrialEngine reached through an
 * AudioStreamListener, and kind chooses the outcome. Kinds 0 and 1 end the trial through fail. Any
 * other kind moves the collected audio into the engine's playback buffer, records its length and a
 * status message, and starts playback. The engine's stop flag, buffers and status are shared state
 * that the task reads and writes directly.
 */
package unnamed;

import java.util.Arrays;

public final class AudioTrialTask implements Runnable {
    public final int kind;
    public final AudioStreamListener owner;

    public AudioTrialTask(AudioStreamListener audioStreamListener, int i) {
        this.kind = i;
        this.owner = audioStreamListener;
    }

    @Override
    public final void run() {
        int i = this.kind;
        AudioStreamListener audioStreamListener = this.owner;
        // Kinds 0 and 1 each fail with their own fixed message. Every other value, for example 2,
        // takes the playback path.
        switch (i) {
            case 0:
                audioStreamListener.owner.fail("\u8bd5\u542c\u97f3\u9891\u53e5\u5b50\u672a\u5b8c\u6574\u8fd4\u56de");
                return;
            case 1:
                audioStreamListener.owner.fail("\u8bd5\u542c\u97f3\u9891\u683c\u5f0f\u6216\u957f\u5ea6\u65e0\u6548");
                return;
            default:
                TrialEngine trialEngine = audioStreamListener.owner;
                // A stopped engine makes the playback path do nothing, so a task that arrives late
                // has no effect.
                if (!trialEngine.isStopped()) {
                    // The flag is set before takeAudio, so it stays true even when takeAudio
                    // throws below.
                    trialEngine.playbackStarted = true;
                    try {
                        // takeAudio gets the engine's finished flag. An IllegalArgumentException
                        // from it turns into a trial failure in the catch below.
                        byte[] audio = trialEngine.audioBuffer.takeAudio(trialEngine.finished);
                        trialEngine.playbackLength = audio.length;
                        // playbackBuffer must hold at least audio.length bytes, or arraycopy
                        // throws an IndexOutOfBoundsException, which is not caught here.
                        // playbackLength marks how many leading bytes are valid. For example, 3200
                        // returned bytes set it to 3200.
                        System.arraycopy(audio, 0, trialEngine.playbackBuffer, 0, audio.length);
                        // Wipe the temporary copy once it has been moved into the playback buffer.
                        Arrays.fill(audio, (byte) 0);
                        // The status text includes the byte count and is set before playback
                        // starts.
                        trialEngine.statusMessage = "\u8bd5\u542c\u64ad\u653e\u5b8c\u6210\uff08\u5343\u95ee\u8fd4\u56de " + trialEngine.playbackLength + " \u5b57\u8282\u97f3\u9891\uff09";
                        TrialEngine.startPlayback(trialEngine);
                        return;
                    } catch (IllegalArgumentException unused) {
                        trialEngine.fail("\u672a\u6536\u5230\u5b8c\u6574\u4e14\u975e\u9759\u97f3\u7684\u8bd5\u542c\u97f3\u9891");
                        return;
                    }
                }
                return;
        }
    }
}
