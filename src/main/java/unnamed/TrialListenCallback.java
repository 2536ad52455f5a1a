/*
 * Handles the reply to a voice preview request. It acts only while a preview player exists, the
 * stored sequence still equals previewGeneration and the account key still matches, so replies to
 * superseded or other-account requests are dropped. On failure it stops the preview and publishes
 * the reply message as previewState. For the qwen provider it plays a bundled PCM sample; for any
 * other provider it opens a TTS socket on the preview player and sends a welcome text.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.io.DataInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public final class TrialListenCallback implements ServiceResultCallback {
    public final SessionService service;
    public final long sequence;
    public final String accountKey;
    public final JSONObject preview;
    public final String voiceType;
    public final double speechRate;

    public TrialListenCallback(SessionService service, long sequence, String accountKey, JSONObject preview, String voiceType, double speechRate) {
        this.service = service;
        this.sequence = sequence;
        this.accountKey = accountKey;
        this.preview = preview;
        this.voiceType = voiceType;
        this.speechRate = speechRate;
    }

    @Override
    public final void onResult(String message, JSONObject result, boolean success) {
        String voiceType = this.voiceType;
        double speechRate = this.speechRate;
        SessionService sessionService = this.service;
        // A mismatch returns silently, leaving previewState and the player as they are.
        if (sessionService.previewPlayer != null && this.sequence == sessionService.previewGeneration && this.accountKey.equals(sessionService.accountKey())) {
            if (!success) {
                sessionService.stopPreview();
                sessionService.previewState = message;
                sessionService.publishStatus();
                return;
            }
            JSONObject preview = this.preview;
            if ("qwen".equals(preview.optString("provider"))) {
                // The try-with-resources closes the asset stream on every path, including the
                // thrown IllegalArgumentException.
                try (InputStream stream = sessionService.getAssets().open("preview/hello-zh-16k.pcm")) {
                    // the bundled sample must be exactly this many bytes long
                    byte[] pcm = new byte[108960];
                    // readFully throws EOFException when the asset is shorter than the array,
                    // which the catch below turns into the unreadable-sample status.
                    new DataInputStream(stream).readFully(pcm);
                    // A result of -1 confirms no trailing bytes; any extra byte reaches the throw
                    // below and ends in the same catch.
                    if (stream.read() == -1) {
                        sessionService.previewPlayer.playPcm(preview.optJSONObject("config"), preview.optString("targetLanguage"), pcm);
                        return;
                    }
                    throw new IllegalArgumentException();
                } catch (Exception e) {
                    sessionService.stopPreview();
                    sessionService.previewState = "试听样本无法读取";
                    sessionService.publishStatus();
                    return;
                }
            } else {
                TrialEngine trialEngine = sessionService.previewPlayer;
                JSONObject config = preview.optJSONObject("config");
                String targetLanguage = preview.optString("targetLanguage");
                // A player stopped in the meantime gets no socket, so the preview stays silent.
                if (!trialEngine.isStopped()) {
                    try {
                        // The new socket replaces ttsSocket and sends its events to a
                        // TtsEventForwarder bound to this same engine; if construction or sendText
                        // throws, the engine reports the error itself.
                        trialEngine.ttsSocket = new BytedanceTtsSocket(config, targetLanguage, voiceType, speechRate, 15000L, new TtsEventForwarder(trialEngine));
                        trialEngine.ttsSocket.sendText(BytedanceTtsSocket.welcomeText(targetLanguage));
                    } catch (Exception e2) {
                        trialEngine.reportError("无法试听，请检查豆包配音凭据和音色参数");
                    }
                }
            }
        }
    }
}
