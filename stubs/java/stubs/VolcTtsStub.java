// Stands in for the Volcengine (Doubao) bidirectional speech synthesis server
// (wss://openspeech.bytedance.com/api/v3/tts/bidirection) that BytedanceTtsSocket / BidirectionalTtsSession
// talk to: X-Api-* headers, binary frames of a 4-byte header, a big-endian event, an id (except
// for connection events 1/2/50/51/52 from the client) and a length-prefixed JSON payload
// (StartConnection 1 -> 50, StartSession 100 -> 150, TaskRequest 200 -> audio, FinishSession
// 102 -> 152, FinishConnection 2 -> 52; errors as type 15). It cannot speak: each text is answered
// with PCM16 at the requested rate (24 kHz from the app) whose length follows the text.
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks handshakes as VolcAstStub does but requires X-Api-Request-Id, which also becomes the
 * connection id when X-Api-Connect-Id is absent. onBinary accepts only version-1 full client
 * requests with an uncompressed JSON payload, reads the event, id and payload, and then enforces
 * an order: StartConnection once, then one open session at a time, whose id must match each
 * TaskRequest and FinishSession. Frame-level problems get a type-15 error frame without closing,
 * and session problems get event 153 with the session state left unchanged. Each text is recorded
 * in texts and sent as PCM from SpeechMeter in 100 ms chunks, and FinishSession reports the audio
 * bytes sent since the session began.
 */
public final class VolcTtsStub implements WebSocketServer.Handler {
    public static final String PATH = "/api/v3/tts/bidirection";
    public static final String DEFAULT_RESOURCE = "seed-tts-2.0";

    public final VolcAstStub.Keys keys;
    public final String resourceId;
    /** Every text received in a TaskRequest, in order. */
    public final List<String> texts = Collections.synchronizedList(new ArrayList<>());
    private WebSocketServer server;

    public VolcTtsStub(VolcAstStub.Keys keys, String resourceId) {
        this.keys = keys;
        this.resourceId = resourceId;
    }

    /** Serves PATH on address:port (shared with VolcAstStub when both use the same address and port). */
    public static VolcTtsStub start(InetAddress address, int port, SSLContext tls, VolcAstStub.Keys keys,
                                    String resourceId) throws IOException {
        VolcTtsStub stub = new VolcTtsStub(keys, resourceId == null ? DEFAULT_RESOURCE : resourceId);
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
        if (request.header("X-Api-Resource-Id").isEmpty() || request.header("X-Api-Request-Id").isEmpty()) {
            return 400;
        }
        if (!keys.accept(request)) {
            return 401;
        }
        return resourceId.equals(request.header("X-Api-Resource-Id")) ? 0 : 403;
    }

    @Override
    public String refusalBody(WebSocketServer.Request request, int status) {
        String message = status == 400 ? "X-Api-Resource-Id and X-Api-Request-Id are required"
                : status == 401 ? "invalid credentials" : "resource " + request.header("X-Api-Resource-Id") + " not granted";
        return "{\"code\":" + status + ",\"message\":\"" + message.replace("\"", "'") + "\"}";
    }

    static final class State {
        final String connectId;
        boolean connected;
        String sessionId;
        String speaker;
        int sampleRate;
        int speechRate;
        long audioBytes;

        State(String connectId) {
            this.connectId = connectId;
        }
    }

    @Override
    public void onOpen(WebSocketServer.Connection connection) {
        String id = connection.request.header("X-Api-Connect-Id");
        connection.state = new State(id.isEmpty() ? connection.request.header("X-Api-Request-Id") : id);
    }

    @Override
    public void onText(WebSocketServer.Connection connection, String text) throws IOException {
        error(connection, 400, "text frames are not supported");
    }

    @Override
    public void onBinary(WebSocketServer.Connection connection, byte[] data) throws IOException {
        State state = (State) connection.state;
        ByteBuffer in = ByteBuffer.wrap(data);
        int event;
        String id = "";
        JSONObject payload;
        try {
            int headerSize = (data[0] & 0x0f) * 4;
            int type = (data[1] & 0xff) >> 4;
            int flags = data[1] & 0x0f;
            int serialization = (data[2] & 0xff) >> 4;
            int compression = data[2] & 0x0f;
            if ((data[0] & 0xff) >> 4 != 1 || type != 1 || flags != 4 || serialization != 1 || compression != 0
                    || headerSize < 4) {
                error(connection, 400, "expected a version-1 full client request with event, JSON, uncompressed");
                return;
            }
            in.position(headerSize);
            event = in.getInt();
            if (event != 1 && event != 2 && event != 50 && event != 51 && event != 52) {
                id = new String(take(in), StandardCharsets.UTF_8);
            }
            byte[] body = take(in);
            if (in.hasRemaining()) {
                error(connection, 400, "trailing bytes after the payload");
                return;
            }
            payload = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            error(connection, 400, "malformed frame: " + e.getMessage());
            return;
        }
        switch (event) {
            case 1:
                if (state.connected) {
                    error(connection, 400, "connection already started");
                    return;
                }
                state.connected = true;
                connection.sendBinary(frame(9, 50, state.connectId, "{}"));
                break;
            case 100:
                startSession(connection, state, id, payload);
                break;
            case 200:
                if (!id.equals(state.sessionId)) {
                    sessionFailed(connection, id, 400, "no open session " + id);
                    return;
                }
                JSONObject params = payload.optJSONObject("req_params");
                String text = params == null ? "" : params.optString("text").trim();
                if (text.isEmpty()) {
                    sessionFailed(connection, id, 400, "req_params.text is empty");
                    return;
                }
                texts.add(text);
                speak(connection, state, text);
                break;
            case 102:
                if (!id.equals(state.sessionId)) {
                    sessionFailed(connection, id, 400, "no open session " + id);
                    return;
                }
                state.sessionId = null;
                connection.sendBinary(frame(9, 152, id, "{\"audio_bytes\":" + state.audioBytes + "}"));
                break;
            case 2:
                state.connected = false;
                connection.sendBinary(frame(9, 52, state.connectId, "{}"));
                connection.close(1000, "connection finished");
                break;
            default:
                error(connection, 400, "unsupported event " + event);
        }
    }

    private void startSession(WebSocketServer.Connection connection, State state, String id, JSONObject payload)
            throws IOException {
        if (!state.connected) {
            error(connection, 400, "StartConnection (1) must come first");
            return;
        }
        if (state.sessionId != null) {
            sessionFailed(connection, id, 400, "session " + state.sessionId + " is still open");
            return;
        }
        JSONObject params = payload.optJSONObject("req_params");
        JSONObject audio = params == null ? null : params.optJSONObject("audio_params");
        if (id.isEmpty() || !"BidirectionalTTS".equals(payload.optString("namespace")) || params == null
                || params.optString("speaker").isEmpty() || audio == null || !"pcm".equals(audio.optString("format"))) {
            sessionFailed(connection, id, 400, "StartSession needs an id, namespace BidirectionalTTS, speaker and pcm format");
            return;
        }
        int rate = audio.optInt("sample_rate", 24000);
        int speechRate = audio.optInt("speech_rate", 0);
        if (rate < 8000 || rate > 48000 || speechRate < -50 || speechRate > 100) {
            sessionFailed(connection, id, 400, "sample_rate or speech_rate out of range");
            return;
        }
        state.sessionId = id;
        state.speaker = params.optString("speaker");
        state.sampleRate = rate;
        state.speechRate = speechRate;
        state.audioBytes = 0;
        connection.sendBinary(frame(9, 150, id, "{}"));
    }

    /** The text's audio: sentence start, PCM in 100 ms frames, sentence end. */
    private void speak(WebSocketServer.Connection connection, State state, String text) throws IOException {
        String quoted = JSONObject.quote(text);
        connection.sendBinary(frame(9, 350, state.sessionId, "{\"text\":" + quoted + "}"));
        byte[] pcm = SpeechMeter.speak(text, state.sampleRate, SpeechMeter.msPerChar(state.speechRate));
        int chunk = state.sampleRate / 10 * 2;
        for (int off = 0; off < pcm.length; off += chunk) {
            connection.sendBinary(frame(11, 352, state.sessionId, Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + chunk))));
        }
        state.audioBytes += pcm.length;
        connection.sendBinary(frame(9, 351, state.sessionId, "{\"text\":" + quoted + "}"));
    }

    private void sessionFailed(WebSocketServer.Connection connection, String id, int status, String message)
            throws IOException {
        connection.sendBinary(frame(9, 153, id, "{\"status_code\":" + status + ",\"message\":"
                + JSONObject.quote(message) + "}"));
    }

    /** An error frame (type 15): 4-byte code and a JSON payload. */
    private void error(WebSocketServer.Connection connection, int code, String message) throws IOException {
        byte[] body = ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(12 + body.length);
        out.put(new byte[]{0x11, (byte) 0xf0, 0x10, 0}).putInt(code).putInt(body.length).put(body);
        connection.sendBinary(out.array());
    }

    private static byte[] frame(int type, int event, String id, String json) {
        return frame(type, event, id, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Type 9 (JSON) or 11 (raw audio), with event and id. */
    private static byte[] frame(int type, int event, String id, byte[] payload) {
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(16 + idBytes.length + payload.length);
        out.put(new byte[]{0x11, (byte) (type << 4 | 4), (byte) (type == 11 ? 0 : 0x10), 0});
        out.putInt(event).putInt(idBytes.length).put(idBytes).putInt(payload.length).put(payload);
        return out.array();
    }

    private static byte[] take(ByteBuffer in) {
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) {
            throw new IllegalArgumentException("length " + length + " past the end");
        }
        byte[] data = new byte[length];
        in.get(data);
        return data;
    }

    /** See VolcAstStub.main, which serves both paths of the provider host. */
    public static void main(String[] args) throws Exception {
        VolcAstStub.main(args);
    }
}
