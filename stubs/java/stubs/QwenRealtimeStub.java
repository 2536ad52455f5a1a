// Stands in for the Qwen LiveTranslate realtime server (Aliyun Model Studio,
// wss://{workspace}.{cn-beijing|ap-southeast-1}.maas.aliyuncs.com/api-ws/v1/realtime?model=...) that
// RealtimeSpeechSession / QwenRealtimeSession talk to; Session also speaks the same events for a
// hosted gateway channel (translation or tts purpose, as HostedTranslationSession reads them).
// It cannot recognise or translate speech: every utterance (found by an RMS threshold) is answered
// with text that reports how much audio arrived and how much was voiced, and audio whose length
// follows that text.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts realtime WebSocket connections on PATH only after three checks: the bearer key, the
 * workspace, and the model query parameter. The workspace must match the X-DashScope-WorkSpace
 * header and, for a host ending in .maas.aliyuncs.com, the host's first label. A failed check is
 * refused with 401, 403 or 400 and a JSON body. Each connection gets a Session, which opens with
 * session.created. Each text frame is parsed as JSON and recorded in received; for append events
 * the audio is left out and only counted in audioBytes. The frame then goes to Session.onEvent. A
 * translation session needs session.update before audio; SpeechMeter cuts the decoded PCM16 into
 * utterances, and each utterance gets speech events, a transcript and a response. A tts session
 * gathers text until commit and answers with audio only. session.finish flushes the meter, and
 * later events are refused.
 */
public final class QwenRealtimeStub implements WebSocketServer.Handler {
    public static final String PATH = "/api-ws/v1/realtime";
    public static final String MODEL_38 = "qwen3.8-livetranslate-flash-realtime";
    private static final List<String> MODELS = List.of(MODEL_38, "qwen3.5-livetranslate-flash-realtime",
            "qwen3.5-livetranslate-flash-realtime-2026-05-19");

    public final String apiKey;
    public final String workspace;
    /** Every client event received, except the audio of input_audio_buffer.append (counted in audioBytes). */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    public final AtomicLong audioBytes = new AtomicLong();
    private WebSocketServer server;

    public QwenRealtimeStub(String apiKey, String workspace) {
        this.apiKey = apiKey;
        this.workspace = workspace;
    }

    /** Serves PATH on address:port (0 = any free port; tls null = plain ws) with these keys. */
    public static QwenRealtimeStub start(InetAddress address, int port, SSLContext tls, String apiKey, String workspace)
            throws IOException {
        QwenRealtimeStub stub = new QwenRealtimeStub(apiKey, workspace);
        stub.server = WebSocketServer.shared(address, port, tls).route(PATH, stub);
        return stub;
    }

    public int port() {
        return server.getPort();
    }

    public void stop() {
        server.unroute(PATH);
    }

    @Override
    public int check(WebSocketServer.Request request) {
        if (!("Bearer " + apiKey).equals(request.header("Authorization"))) {
            return 401;
        }
        String host = request.header("Host").replaceFirst(":\\d+$", "");
        String hostWorkspace = host.endsWith(".maas.aliyuncs.com") ? host.substring(0, host.indexOf('.')) : workspace;
        if (!workspace.equals(request.header("X-DashScope-WorkSpace")) || !workspace.equals(hostWorkspace)) {
            return 403;
        }
        return MODELS.contains(request.params.getOrDefault("model", "")) ? 0 : 400;
    }

    @Override
    public String refusalBody(WebSocketServer.Request request, int status) {
        String code = status == 401 ? "InvalidApiKey" : status == 403 ? "AccessDenied" : "InvalidParameter";
        String message = status == 401 ? "Invalid API-key provided."
                : status == 403 ? "Workspace " + request.header("X-DashScope-WorkSpace") + " is not accessible with this key."
                : "Model not found: " + request.params.getOrDefault("model", "");
        try {
            return new JSONObject().put("code", code).put("message", message)
                    .put("request_id", request.header("X-Request-Id")).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(WebSocketServer.Connection connection) throws IOException {
        Session session = new Session(connection, connection.request.params.get("model"), false);
        connection.state = session;
        session.created();
    }

    @Override
    public void onText(WebSocketServer.Connection connection, String text) throws IOException {
        Session session = (Session) connection.state;
        JSONObject event;
        try {
            event = new JSONObject(text);
        } catch (JSONException e) {
            session.error("invalid_json", "The message is not a JSON object.");
            return;
        }
        if ("input_audio_buffer.append".equals(event.optString("type"))) {
            JSONObject copy = Session.copy(event);
            copy.remove("audio");
            received.add(copy);
            String audio = event.optString("audio");
            int padding = audio.endsWith("==") ? 2 : audio.endsWith("=") ? 1 : 0;
            audioBytes.addAndGet(audio.length() / 4 * 3L - padding);
        } else {
            received.add(event);
        }
        session.onEvent(event);
    }

    @Override
    public void onBinary(WebSocketServer.Connection connection, byte[] data) throws IOException {
        ((Session) connection.state).error("invalid_message", "Binary messages are not supported.");
    }

    /**
     * One realtime session: a translation session (audio in, text and maybe audio out) or, for a
     * hosted gateway, a tts session (text in, audio out). Not thread-safe: one reader thread feeds it.
     */
    public static final class Session {
        private static final AtomicInteger SESSIONS = new AtomicInteger();
        public final WebSocketServer.Connection connection;
        public final String model;
        public final boolean tts;
        public final String id = "sess_" + SESSIONS.incrementAndGet();
        /** The session settings accepted so far (null until the first session.update). */
        public JSONObject config;
        private SpeechMeter meter;
        private int events;
        private int responses;
        private final StringBuilder textBuffer = new StringBuilder();
        private boolean finished;

        public Session(WebSocketServer.Connection connection, String model, boolean tts) {
            this.connection = connection;
            this.model = model;
            this.tts = tts;
        }

        public void created() throws IOException {
            JSONObject session = new JSONObject();
            put(session, "id", id);
            put(session, "object", "realtime.session");
            put(session, "model", model);
            send(event("session.created", "session", session));
        }

        public void onEvent(JSONObject event) throws IOException {
            String type = event.optString("type");
            if (finished) {
                error("session_finished", "The session has finished; " + type + " was not accepted.");
                return;
            }
            switch (type) {
                case "session.update":
                    JSONObject session = event.optJSONObject("session");
                    if (session == null) {
                        error("invalid_value", "session.update needs a session object.");
                    } else {
                        configure(session);
                    }
                    break;
                case "input_audio_buffer.append":
                    appendAudio(event.optString("audio"));
                    break;
                case "input_text_buffer.append":
                    if (!tts) {
                        error("invalid_event", "input_text_buffer.append needs a tts session.");
                    } else if (!(event.opt("text") instanceof String)) {
                        error("invalid_value", "input_text_buffer.append needs text.");
                    } else {
                        textBuffer.append(event.optString("text"));
                    }
                    break;
                case "input_text_buffer.commit":
                    commitText();
                    break;
                case "session.finish":
                    finish();
                    break;
                default:
                    error("invalid_event", "Unsupported event type: " + type);
            }
        }

        /** Merges session settings in, checks them, and answers session.updated (or error). */
        public void configure(JSONObject update) throws IOException {
            JSONObject merged = config == null ? new JSONObject() : copy(config);
            merge(merged, update);
            String problem = tts ? checkTts(merged) : checkTranslation(merged);
            if (problem != null) {
                error("invalid_value", problem);
                return;
            }
            config = merged;
            JSONObject reply = new JSONObject();
            put(reply, "id", id);
            put(reply, "object", "realtime.session");
            put(reply, "model", model);
            if (tts) {
                for (String key : new String[]{"voice", "mode", "response_format", "sample_rate", "speech_rate"}) {
                    if (merged.has(key)) {
                        put(reply, key, merged.opt(key));
                    }
                }
            } else {
                int silence = silenceMs(merged);
                JSONArray modalities = merged.optJSONArray("output_modalities");
                if (modalities == null) {
                    modalities = merged.optJSONArray("modalities");
                }
                JSONObject vad = new JSONObject();
                put(vad, "type", "server_vad");
                put(vad, "silence_duration_ms", silence);
                JSONObject pcm16 = new JSONObject();
                put(pcm16, "type", "pcm");
                put(pcm16, "sample_rate", 16000);
                JSONObject pcm24 = new JSONObject();
                put(pcm24, "type", "pcm");
                put(pcm24, "sample_rate", 24000);
                JSONObject input = new JSONObject();
                put(input, "format", pcm16);
                put(input, "turn_detection", vad);
                JSONObject output = new JSONObject();
                put(output, "format", pcm24);
                JSONObject audio = new JSONObject();
                put(audio, "input", input);
                put(audio, "output", output);
                put(reply, "output_modalities", modalities);
                put(reply, "audio", audio);
                if (!MODEL_38.equals(model)) {
                    // The older models report the flat shape.
                    put(reply, "modalities", modalities);
                    put(reply, "turn_detection", vad);
                    put(reply, "input_audio_format", "pcm");
                    put(reply, "output_audio_format", "pcm");
                }
                put(reply, "translation", merged.optJSONObject("translation"));
                if (meter == null) {
                    meter = new SpeechMeter(16000, silence, SpeechMeter.DEFAULT_THRESHOLD, 20000);
                }
            }
            send(event("session.updated", "session", reply));
        }

        private static String checkTranslation(JSONObject s) {
            JSONArray modalities = s.optJSONArray("output_modalities");
            if (modalities == null) {
                modalities = s.optJSONArray("modalities");
            }
            if (modalities == null || modalities.length() == 0 || modalities.length() > 2) {
                return "output_modalities must list text, and audio if wanted.";
            }
            boolean text = false;
            for (int i = 0; i < modalities.length(); i++) {
                String m = modalities.optString(i);
                if (!"text".equals(m) && !"audio".equals(m)) {
                    return "Unknown output modality: " + m;
                }
                text |= "text".equals(m);
            }
            if (!text) {
                return "output_modalities must include text.";
            }
            JSONObject turn = turnDetection(s);
            if (turn != null && !"server_vad".equals(turn.optString("type", "server_vad"))) {
                return "Only server_vad turn detection is supported.";
            }
            int silence = silenceMs(s);
            if (silence < 200 || silence > 6000) {
                return "silence_duration_ms must lie in 200..6000.";
            }
            JSONObject translation = s.optJSONObject("translation");
            if (translation == null || translation.optString("language").isEmpty()) {
                return "translation.language is required.";
            }
            JSONObject corpus = translation.optJSONObject("corpus");
            if (translation.has("corpus") && (corpus == null || !(corpus.opt("phrases") instanceof JSONObject))) {
                return "translation.corpus.phrases must be an object.";
            }
            return null;
        }

        private static String checkTts(JSONObject s) {
            if (s.optString("voice").isEmpty()) {
                return "voice is required.";
            }
            if (!"commit".equals(s.optString("mode", "commit"))) {
                return "Only commit mode is supported.";
            }
            if (!"pcm".equals(s.optString("response_format", "pcm"))) {
                return "Only pcm response_format is supported.";
            }
            int rate = s.optInt("sample_rate", 24000);
            if (rate != 8000 && rate != 16000 && rate != 24000 && rate != 48000) {
                return "Unsupported sample_rate " + rate;
            }
            return null;
        }

        private static JSONObject turnDetection(JSONObject s) {
            JSONObject audio = s.optJSONObject("audio");
            JSONObject input = audio == null ? null : audio.optJSONObject("input");
            JSONObject turn = input == null ? null : input.optJSONObject("turn_detection");
            return turn != null ? turn : s.optJSONObject("turn_detection");
        }

        private static int silenceMs(JSONObject s) {
            JSONObject turn = turnDetection(s);
            return turn == null ? 1000 : turn.optInt("silence_duration_ms", 1000);
        }

        private void appendAudio(String base64) throws IOException {
            if (tts || config == null) {
                error("invalid_event", tts ? "A tts session takes no audio." : "Send session.update before audio.");
                return;
            }
            byte[] pcm;
            try {
                pcm = Base64.getDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                error("invalid_value", "audio is not Base64.");
                return;
            }
            if ((pcm.length & 1) != 0) {
                error("invalid_value", "audio must hold whole PCM16 samples.");
                return;
            }
            feed(pcm);
        }

        private void feed(byte[] pcm) throws IOException {
            try {
                meter.feed(pcm, listener());
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        private SpeechMeter.Listener listener() {
            return new SpeechMeter.Listener() {
                @Override
                public void started(int index, long startMs) throws Exception {
                    send(event("input_audio_buffer.speech_started", "audio_start_ms", startMs, "item_id", "item_" + index));
                }

                @Override
                public void stopped(SpeechMeter.Segment segment) throws Exception {
                    answer(segment);
                }
            };
        }

        /** The utterance's transcript and "translation": reports of what was received. */
        private void answer(SpeechMeter.Segment segment) throws IOException {
            String itemId = "item_" + segment.index;
            send(event("input_audio_buffer.speech_stopped", "audio_end_ms", segment.endMs, "item_id", itemId));
            String source = segment.describe() + String.format(Locale.ROOT, " (%.2f s received)", segment.receivedMs / 1000.0);
            send(event("conversation.item.input_audio_transcription.completed", "item_id", itemId,
                    "content_index", 0, "transcript", source));
            JSONObject translation = config.optJSONObject("translation");
            JSONObject corpus = translation.optJSONObject("corpus");
            JSONObject phrases = corpus == null ? null : corpus.optJSONObject("phrases");
            // Unlike the real service, the text sent back as the translation is not a translation:
            // it gives the target language, the segment index, the segment and voiced durations,
            // and the number of corpus phrases.
            String target = String.format(Locale.ROOT, "[%s] segment %d: %.2f s audio, %.2f s voiced, corpus %d",
                    translation.optString("language"), segment.index, (segment.endMs - segment.startMs) / 1000.0,
                    segment.voicedMs / 1000.0, phrases == null ? 0 : phrases.length());
            respondWith(target, hasAudio(config), 24000, 60, itemId);
        }

        private static boolean hasAudio(JSONObject s) {
            JSONArray m = s.optJSONArray(s.has("output_modalities") ? "output_modalities" : "modalities");
            for (int i = 0; m != null && i < m.length(); i++) {
                if ("audio".equals(m.optString(i))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * One response: text (in two deltas, then done) unless speakOnly, then its audio if asked.
         * An answer to an utterance (inputItemId) first links its output item to it, as the server does.
         */
        private void respondWith(String text, boolean audio, int sampleRate, int msPerChar, String inputItemId)
                throws IOException {
            String responseId = "resp_" + (++responses);
            String outId = "out_" + responses;
            JSONObject response = new JSONObject();
            put(response, "id", responseId);
            put(response, "object", "realtime.response");
            put(response, "status", "in_progress");
            send(event("response.created", "response", response));
            if (inputItemId != null) {
                JSONObject created = new JSONObject();
                put(created, "id", outId);
                put(created, "object", "realtime.item");
                put(created, "type", "message");
                put(created, "role", "assistant");
                put(created, "status", "in_progress");
                send(event("conversation.item.created", "previous_item_id", inputItemId, "item", created));
            }
            if (!tts) {
                int half = text.length() / 2;
                send(textEvent("response.text.delta", responseId, outId, "delta", text.substring(0, half),
                        "text", text.substring(0, half)));
                send(textEvent("response.text.delta", responseId, outId, "delta", text.substring(half), "text", text));
                send(textEvent("response.text.done", responseId, outId, "text", text));
            }
            if (audio) {
                byte[] pcm = SpeechMeter.speak(text, sampleRate, msPerChar);
                int chunk = sampleRate / 5 * 2;
                for (int off = 0; off < pcm.length; off += chunk) {
                    byte[] part = java.util.Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + chunk));
                    send(textEvent("response.audio.delta", responseId, outId,
                            "delta", Base64.getEncoder().encodeToString(part)));
                }
                send(textEvent("response.audio.done", responseId, outId));
            }
            JSONObject item = new JSONObject();
            put(item, "id", outId);
            put(item, "type", "message");
            put(item, "role", "assistant");
            JSONObject done = new JSONObject();
            put(done, "id", responseId);
            put(done, "object", "realtime.response");
            put(done, "status", "completed");
            put(done, "output", new JSONArray().put(item));
            send(event("response.done", "response", done));
        }

        private void commitText() throws IOException {
            if (!tts) {
                error("invalid_event", "input_text_buffer.commit needs a tts session.");
                return;
            }
            String text = textBuffer.toString().trim();
            textBuffer.setLength(0);
            if (config == null || text.isEmpty()) {
                error("invalid_value", config == null ? "Send session.update before text." : "The text buffer is empty.");
                return;
            }
            int rate = config.optInt("sample_rate", 24000);
            double speed = config.optDouble("speech_rate", 1.0);
            int msPerChar = (int) Math.round(60 / (Double.isFinite(speed) && speed > 0 ? speed : 1.0));
            respondWith(text, true, rate, Math.max(20, msPerChar), null);
        }

        private void finish() throws IOException {
            if (meter != null) {
                try {
                    meter.flush(listener());
                } catch (IOException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            finished = true;
            send(event("session.finished"));
        }

        public void error(String code, String message) throws IOException {
            JSONObject error = new JSONObject();
            put(error, "type", "invalid_request_error");
            put(error, "code", code);
            put(error, "message", message);
            send(event("error", "error", error));
        }

        private JSONObject textEvent(String type, String responseId, String itemId, Object... fields) {
            JSONObject event = event(type, "response_id", responseId, "item_id", itemId, "output_index", 0,
                    "content_index", 0);
            for (int i = 0; i + 1 < fields.length; i += 2) {
                put(event, (String) fields[i], fields[i + 1]);
            }
            return event;
        }

        /** A server event with a fresh event_id and the given name/value pairs. */
        private JSONObject event(String type, Object... fields) {
            JSONObject event = new JSONObject();
            put(event, "event_id", "event_" + id + "_" + (++events));
            put(event, "type", type);
            for (int i = 0; i + 1 < fields.length; i += 2) {
                put(event, (String) fields[i], fields[i + 1]);
            }
            return event;
        }

        static JSONObject copy(JSONObject o) {
            try {
                return new JSONObject(o.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private void send(JSONObject event) throws IOException {
            connection.sendText(event.toString());
        }

        private static void merge(JSONObject into, JSONObject from) {
            for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = from.opt(key);
                Object old = into.opt(key);
                if (value instanceof JSONObject && old instanceof JSONObject) {
                    merge((JSONObject) old, (JSONObject) value);
                } else {
                    put(into, key, value);
                }
            }
        }

        private static void put(JSONObject o, String key, Object value) {
            try {
                o.put(key, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Serves both regions' host names for one workspace on their own loopback addresses (see
     * stubs/hosts): java stubs.QwenRealtimeStub key=KEY workspace=ws-test [cn=127.0.0.2]
     * [intl=127.0.0.3] [port=443], TLS from -Dstubs.keystore.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> a = WebSocketServer.args(args);
        SSLContext tls = WebSocketServer.defaultTls();
        int port = Integer.parseInt(a.getOrDefault("port", "443"));
        String key = a.getOrDefault("key", System.getenv().getOrDefault("STUB_QWEN_KEY", "sk-test"));
        String workspace = a.getOrDefault("workspace", "ws-test");
        start(InetAddress.getByName(a.getOrDefault("cn", "127.0.0.2")), port, tls, key, workspace);
        start(InetAddress.getByName(a.getOrDefault("intl", "127.0.0.3")), port, tls, key, workspace);
        System.out.println("Qwen realtime stand-in: workspace " + workspace + " on " + a.getOrDefault("cn", "127.0.0.2")
                + " and " + a.getOrDefault("intl", "127.0.0.3") + " port " + port + (tls == null ? " (plain)" : " (TLS)"));
        Thread.currentThread().join();
    }
}
