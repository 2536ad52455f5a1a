/*
 * Connects a subtitle audio stream to a separate text-to-speech dubbing socket. The constructor
 * resolves the voice and rate, copies the credential keys into the TTS metadata, and creates the
 * DubbingSession and then the VolcTranslateSession streamer. sendAudio, finish and close each lock
 * the connection object, so their checks of closed and subtitleActive do not race. feedText
 * creates the TTS socket lazily and ties it to one generation.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

public final class TtsSession implements AudioSink {

    public TtsSession(JSONObject metadata, String apiKey, String[][] staticVoiceTypes, TranslationListener listener) {
        this.apiKey = apiKey;
        this.voiceType = BytedanceTtsSocket.resolveVoice(apiKey, metadata.optString("ttsVoice", "en_female_dacey_uranus_bigtts"));
        // A missing speechRate key gives 1.0, and a present value that is not numeric gives NaN.
        this.speechRate = metadata.has("speechRate") ? metadata.optDouble("speechRate", Double.NaN) : 1.0d;
        BytedanceTtsSocket.speedToRate(this.speechRate);
        JSONObject headerMetadata;
        try {
            headerMetadata = new JSONObject();
            // Only these five keys are copied, and any key that is absent from the input metadata
            // is skipped.
            for (String key : new String[]{"apiKey", "appId", "appKey", "accessKey", "ttsResourceId"}) {
                if (metadata.has(key)) {
                    headerMetadata.put(key, metadata.get(key));
                }
            }
        } catch (JSONException e) {
            // failWithMessage always throws; the throw only satisfies the compiler
            RequestHandler2.failIllegalArgument("豆包配音连接配置无效");
            throw null;
        }
        this.ttsMetadata = headerMetadata;
        BytedanceTtsSocket.buildHeaders("split-validation", headerMetadata);
        this.connection = new DubbingSession(new Reviewer(1), new AccountClient(this, listener, 4, false));
        VolcTranslateSession newStreamer = new VolcTranslateSession(
                metadata.optString("resourceId"),
                metadata.optString("apiKey"),
                metadata.optString("appId"),
                metadata.optString("appKey"),
                metadata.optString("accessKey"),
                apiKey,
                false,
                staticVoiceTypes,
                new CallbackAdapter(3, this));
        // If the connection closed while the streamer was being built, the streamer is finished
        // right away instead of being stored, so no streamer outlives a closed connection.
        synchronized (connection) {
            if (connection.closed) {
                newStreamer.finishSession();
            } else {
                streamer = newStreamer;
            }
        }
    }

    public final DubbingSession connection;
    public BytedanceTtsSocket tts;
    public final String apiKey;
    public final String voiceType;
    public final double speechRate;
    public JSONObject ttsMetadata;
    /**
     * The generation that the current tts socket was created for. feedText compares against it.
     */
    public long generation;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TaskRunner2 timeoutTask = new TaskRunner2(1, this);
    public VolcTranslateSession streamer;

    @Override
    public final void close() {
        synchronized (connection) {
            connection.stop(null, false);
        }
    }

    @Override
    public final boolean sendAudio(byte[] audio) {
        synchronized (connection) {
            // Audio is forwarded only while the connection is open and finish has not run. If the
            // streamer is missing, rejects the audio or throws, the connection is stopped and
            // false is returned.
            if (!connection.closed && !connection.subtitleActive) {
                try {
                    TtsSession streamer2 = (TtsSession) connection.host.owner;
                    if (streamer2.streamer != null && streamer2.streamer.sendAudio(audio)) {
                        return true;
                    }
                } catch (RuntimeException ignored) {
                }
                connection.stop("豆包字幕音频输入已中断，独立配音已停止", false);
                return false;
            }
            return false;
        }
    }

    @Override
    public final void finish() {
        synchronized (connection) {
            if (connection.closed || connection.subtitleActive) {
                return;
            }
            // Setting this flag first makes any later finish or sendAudio call return at once. The
            // 15000 ms deadline and the delayed timeoutTask on the main looper use the same
            // interval.
            connection.subtitleActive = true;
            connection.timeSource.getClass();
            connection.deadlineMillis = SystemClock.elapsedRealtime() + 15000L;
            TtsSession c2 = (TtsSession) connection.host.owner;
            c2.mainHandler.postDelayed(c2.timeoutTask, 15000L);
            try {
                TtsSession c = (TtsSession) connection.host.owner;
                // With no streamer there is nothing to drain, so the subtitle chain is reported
                // closed directly.
                if (c.streamer == null) {
                    c.connection.onSubtitleChainClosed();
                } else {
                    c.streamer.finish();
                }
            } catch (RuntimeException e) {
                connection.stop("豆包字幕链路无法完成收尾，独立配音已停止", false);
            }
        }
    }

    public static final void feedText(TtsSession session, long generation, String text) {
        // The first call creates the socket and records its generation. For example, a first call
        // with generation 3 creates the socket and sends, a later call with 3 sends on the same
        // socket, and a call with 4 goes to failIllegalState instead.
        if (session.tts == null) {
            session.generation = generation;
            session.tts = new BytedanceTtsSocket(session.ttsMetadata, session.apiKey, session.voiceType, session.speechRate, 30000L, new LimitedSource(session, generation));
        }
        if (session.generation == generation) {
            session.tts.sendText(text);
            return;
        }
        RequestHandler2.failIllegalState("配音连接代次不符");
    }

}
