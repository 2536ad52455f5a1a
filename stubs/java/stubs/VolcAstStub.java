// Stands in for the Volcengine (Doubao) simultaneous interpretation server, AST v2
// (wss://openspeech.bytedance.com/api/v4/ast/v2/translate) that VolcTranslateSession talks to:
// X-Api-* headers, protobuf-framed binary messages as ResultHelper.buildSessionConfig,
// buildStartPayload and parseFrame build and read them (start 100, audio 200, finish 102; answers
// 150 started, 152 finished, 153 failed, 651/652 source text, 654/655 target text, 350/352/351 a
// sentence's audio in s2s mode). It cannot recognise or translate speech: every utterance (found
// by an RMS threshold) is answered with text that reports how much audio arrived and how much
// was voiced, and in s2s mode with PCM whose length follows that text.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

/**
 * Checks each handshake in order: a missing resource or connect id gives 400, credentials that
 * Keys.accept rejects give 401, and a resource id other than the configured one gives 403, which
 * refusalBody turns into a small JSON body. Each connection keeps a State, and onBinary decodes
 * every frame with the small protobuf reader below and records its event in received. It then
 * rejects a non-empty session id that differs from the connect id, requires StartSession first,
 * and passes audio to a SpeechMeter whose segment callbacks send the answer frames. Any failure
 * sends event 153 with its status, marks the state ended and closes, so later frames are ignored.
 * FinishSession flushes the meter before sending 152.
 */
public final class VolcAstStub implements WebSocketServer.Handler {
    public static final String PATH = "/api/v4/ast/v2/translate";
    public static final String DEFAULT_RESOURCE = "volc.service_type.10053";
    static final int START = 100, FINISH = 102, AUDIO = 200;
    static final int STARTED = 150, FINISHED = 152, FAILED = 153;

    /**
     * The credentials the stand-ins accept: X-Api-Key equal to apiKey, or X-Api-Access-Key equal to
     * accessKey together with X-Api-App-Id equal to appId or X-Api-App-Key equal to appKey. Empty
     * values never match.
     */
    public static final class Keys {
        public final String apiKey;
        public final String appId;
        public final String appKey;
        public final String accessKey;

        public Keys(String apiKey, String appId, String appKey, String accessKey) {
            this.apiKey = apiKey == null ? "" : apiKey;
            this.appId = appId == null ? "" : appId;
            this.appKey = appKey == null ? "" : appKey;
            this.accessKey = accessKey == null ? "" : accessKey;
        }

        public boolean accept(WebSocketServer.Request r) {
            if (!apiKey.isEmpty() && apiKey.equals(r.header("X-Api-Key"))) {
                return true;
            }
            return !accessKey.isEmpty() && accessKey.equals(r.header("X-Api-Access-Key"))
                    && (!appId.isEmpty() && appId.equals(r.header("X-Api-App-Id"))
                    || !appKey.isEmpty() && appKey.equals(r.header("X-Api-App-Key")));
        }

        /** From name=value arguments apiKey, appId, appKey, accessKey (defaults: apiKey volc-test). */
        public static Keys of(Map<String, String> a) {
            return new Keys(a.getOrDefault("apiKey", "volc-test"), a.get("appId"), a.get("appKey"), a.get("accessKey"));
        }
    }

    public final Keys keys;
    public final String resourceId;
    /** Event codes of every client message received, in order. */
    public final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
    public final AtomicLong audioBytes = new AtomicLong();
    private WebSocketServer server;

    public VolcAstStub(Keys keys, String resourceId) {
        this.keys = keys;
        this.resourceId = resourceId;
    }

    /** Serves PATH on address:port (shared with VolcTtsStub when both use the same address and port). */
    public static VolcAstStub start(InetAddress address, int port, SSLContext tls, Keys keys, String resourceId)
            throws IOException {
        VolcAstStub stub = new VolcAstStub(keys, resourceId == null ? DEFAULT_RESOURCE : resourceId);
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
        if (request.header("X-Api-Resource-Id").isEmpty() || request.header("X-Api-Connect-Id").isEmpty()) {
            return 400;
        }
        if (!keys.accept(request)) {
            return 401;
        }
        return resourceId.equals(request.header("X-Api-Resource-Id")) ? 0 : 403;
    }

    @Override
    public String refusalBody(WebSocketServer.Request request, int status) {
        String message = status == 400 ? "X-Api-Resource-Id and X-Api-Connect-Id are required"
                : status == 401 ? "invalid credentials" : "resource " + request.header("X-Api-Resource-Id") + " not granted";
        return "{\"code\":" + status + ",\"message\":\"" + message.replace("\"", "'") + "\"}";
    }

    /** Per-connection state. */
    static final class State {
        final String connectId;
        boolean started;
        boolean ended;
        String mode;
        String sourceLanguage;
        String targetLanguage;
        int glossary;
        int outputRate;
        SpeechMeter meter;

        State(String connectId) {
            this.connectId = connectId;
        }
    }

    @Override
    public void onOpen(WebSocketServer.Connection connection) {
        connection.state = new State(connection.request.header("X-Api-Connect-Id"));
    }

    @Override
    public void onText(WebSocketServer.Connection connection, String text) throws IOException {
        fail(connection, (State) connection.state, 400, "text frames are not supported");
    }

    @Override
    public void onBinary(WebSocketServer.Connection connection, byte[] data) throws IOException {
        State state = (State) connection.state;
        if (state.ended) {
            return;
        }
        List<long[]> varints = new ArrayList<>();
        List<Object[]> bytes = new ArrayList<>();
        if (!parse(data, varints, bytes)) {
            fail(connection, state, 400, "malformed protobuf frame");
            return;
        }
        int event = (int) longField(2, varints);
        received.add(event);
        String sessionId = string(6, fields(bytesField(1, bytes)));
        if (!sessionId.isEmpty() && !sessionId.equals(state.connectId)) {
            fail(connection, state, 400, "session id " + sessionId + " does not match X-Api-Connect-Id");
            return;
        }
        if (!state.started) {
            if (event != START) {
                fail(connection, state, 400, "expected StartSession (100), got " + event);
            } else {
                start(connection, state, bytes);
            }
            return;
        }
        if (event == AUDIO) {
            byte[] pcm = bytesField(14, fields(bytesField(4, bytes)));
            if ((pcm.length & 1) != 0) {
                fail(connection, state, 400, "audio must hold whole PCM16 samples");
                return;
            }
            audioBytes.addAndGet(pcm.length);
            feed(connection, state, pcm, false);
        } else if (event == FINISH) {
            feed(connection, state, new byte[0], true);
            state.ended = true;
            connection.sendBinary(frame(FINISHED, 0, "finished", "", -1, -1, null));
        } else {
            fail(connection, state, 400, "unsupported event " + event);
        }
    }

    private void start(WebSocketServer.Connection connection, State state, List<Object[]> bytes) throws IOException {
        List<Object[]> request = fields(bytesField(6, bytes));
        List<Object[]> source = fields(bytesField(4, bytes));
        List<long[]> sourceNumbers = numbers(bytesField(4, bytes));
        state.mode = string(1, request);
        state.sourceLanguage = string(2, request);
        state.targetLanguage = string(3, request);
        state.glossary = 0;
        for (Object[] f : fields(bytesField(100, request))) {
            if ((int) f[0] == 10) {
                state.glossary++;
            }
        }
        if (!"s2s".equals(state.mode) && !"s2t".equals(state.mode)) {
            fail(connection, state, 400, "mode must be s2s or s2t");
            return;
        }
        if (state.sourceLanguage.isEmpty() || state.targetLanguage.isEmpty()) {
            fail(connection, state, 400, "source and target language are required");
            return;
        }
        if (!"wav".equals(string(4, source)) || !"raw".equals(string(5, source)) || longField(7, sourceNumbers) != 16000
                || longField(8, sourceNumbers) != 16 || longField(9, sourceNumbers) != 1) {
            fail(connection, state, 400, "source audio must be raw 16 kHz 16-bit mono");
            return;
        }
        if ("s2s".equals(state.mode)) {
            List<Object[]> target = fields(bytesField(5, bytes));
            long rate = longField(7, numbers(bytesField(5, bytes)));
            if (!"pcm".equals(string(4, target)) || rate < 8000 || rate > 48000) {
                fail(connection, state, 400, "s2s needs target audio pcm at 8..48 kHz");
                return;
            }
            state.outputRate = (int) rate;
        }
        state.started = true;
        state.meter = new SpeechMeter(16000, 800, SpeechMeter.DEFAULT_THRESHOLD, 20000);
        connection.sendBinary(frame(STARTED, 0, "started", "", -1, -1, null));
    }

    private void feed(WebSocketServer.Connection connection, State state, byte[] pcm, boolean flush) throws IOException {
        SpeechMeter.Listener listener = new SpeechMeter.Listener() {
            @Override
            public void started(int index, long startMs) throws IOException {
                connection.sendBinary(frame(651, 0, "", String.format(Locale.ROOT, "segment %d: voice from %.2f s",
                        index, startMs / 1000.0), startMs, startMs + 20, null));
            }

            @Override
            public void stopped(SpeechMeter.Segment segment) throws IOException {
                answer(connection, state, segment);
            }
        };
        try {
            state.meter.feed(pcm, listener);
            if (flush) {
                state.meter.flush(listener);
            }
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Source text, target text and (s2s) the sentence's audio: reports of what was received. */
    private void answer(WebSocketServer.Connection connection, State state, SpeechMeter.Segment segment) throws IOException {
        long start = segment.startMs;
        long end = Math.max(segment.endMs, start + 20);
        String source = segment.describe() + String.format(Locale.ROOT, " (%s, %.2f s received)",
                state.sourceLanguage, segment.receivedMs / 1000.0);
        connection.sendBinary(frame(652, 0, "", source, start, end, null));
        String target = String.format(Locale.ROOT, "[%s] segment %d: %.2f s audio, %.2f s voiced, glossary %d",
                state.targetLanguage, segment.index, (end - start) / 1000.0, segment.voicedMs / 1000.0, state.glossary);
        connection.sendBinary(frame(654, 0, "", target.substring(0, target.length() / 2), start, end, null));
        connection.sendBinary(frame(655, 0, "", target, start, end, null));
        if ("s2s".equals(state.mode)) {
            connection.sendBinary(frame(350, 0, "", target, start, end, null));
            byte[] pcm = SpeechMeter.speak(target, state.outputRate, 60);
            int chunk = state.outputRate / 5 * 2;
            for (int off = 0; off < pcm.length; off += chunk) {
                connection.sendBinary(frame(352, 0, "", "", start, end,
                        Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + chunk))));
            }
            connection.sendBinary(frame(351, 0, "", target, start, end, null));
        }
    }

    private void fail(WebSocketServer.Connection connection, State state, int status, String message) throws IOException {
        state.ended = true;
        connection.sendBinary(frame(FAILED, status, message, "", -1, -1, null));
        connection.close(1000, "session failed");
    }

    /**
     * A response as ResultHelper.parseFrame reads it: 1 = meta {3 status, 4 message}, 2 = event,
     * 3 = audio, 4 = text, 5/6 = start/end ms (left out when negative).
     */
    static byte[] frame(int event, int status, String message, String text, long startMs, long endMs, byte[] audio) {
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        varintField(meta, 3, status);
        bytesField(meta, 4, message.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bytesField(out, 1, meta.toByteArray());
        varintField(out, 2, event);
        if (audio != null) {
            bytesField(out, 3, audio);
        }
        if (!text.isEmpty()) {
            bytesField(out, 4, text.getBytes(StandardCharsets.UTF_8));
        }
        if (startMs >= 0) {
            varintField(out, 5, startMs);
            varintField(out, 6, endMs);
        }
        return out.toByteArray();
    }

    // --- protobuf wire format: varint (0) and length-delimited (2); 1 and 5 are skipped ---

    static void varint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7fL) != 0) {
            out.write((int) ((value & 0x7f) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    static void varintField(ByteArrayOutputStream out, int field, long value) {
        varint(out, (long) field << 3);
        varint(out, value);
    }

    static void bytesField(ByteArrayOutputStream out, int field, byte[] data) {
        varint(out, ((long) field << 3) | 2);
        varint(out, data.length);
        out.write(data, 0, data.length);
    }

    /** Splits a message into varint fields {number, value} and bytes fields {number, byte[]}. */
    static boolean parse(byte[] data, List<long[]> varints, List<Object[]> bytes) {
        int[] pos = {0};
        try {
            while (pos[0] < data.length) {
                long tag = readVarint(data, pos);
                int field = (int) (tag >>> 3);
                switch ((int) (tag & 7)) {
                    case 0:
                        varints.add(new long[]{field, readVarint(data, pos)});
                        break;
                    case 2:
                        long length = readVarint(data, pos);
                        if (length < 0 || pos[0] + length > data.length) {
                            return false;
                        }
                        bytes.add(new Object[]{field, Arrays.copyOfRange(data, pos[0], pos[0] + (int) length)});
                        pos[0] += (int) length;
                        break;
                    case 1:
                        pos[0] += 8;
                        break;
                    case 5:
                        pos[0] += 4;
                        break;
                    default:
                        return false;
                }
            }
            return pos[0] == data.length;
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }

    static long readVarint(byte[] data, int[] pos) {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = data[pos[0]++] & 0xff;
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new ArrayIndexOutOfBoundsException("varint too long");
    }

    static List<Object[]> fields(byte[] data) {
        List<Object[]> bytes = new ArrayList<>();
        parse(data, new ArrayList<>(), bytes);
        return bytes;
    }

    static List<long[]> numbers(byte[] data) {
        List<long[]> varints = new ArrayList<>();
        parse(data, varints, new ArrayList<>());
        return varints;
    }

    static byte[] bytesField(int field, List<Object[]> bytes) {
        for (Object[] f : bytes) {
            if ((int) f[0] == field) {
                return (byte[]) f[1];
            }
        }
        return new byte[0];
    }

    static String string(int field, List<Object[]> bytes) {
        return new String(bytesField(field, bytes), StandardCharsets.UTF_8);
    }

    static long longField(int field, List<long[]> varints) {
        for (long[] f : varints) {
            if (f[0] == field) {
                return f[1];
            }
        }
        return 0;
    }

    /**
     * Serves the provider host (openspeech.bytedance.com in stubs/hosts) with both stand-ins,
     * AST v2 and TTS bidirection: java stubs.VolcAstStub [address=127.0.0.4] [port=443]
     * [apiKey=..] [appId=.. appKey=.. accessKey=..] [resourceId=..] [ttsResourceId=..].
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> a = WebSocketServer.args(args);
        SSLContext tls = WebSocketServer.defaultTls();
        InetAddress address = InetAddress.getByName(a.getOrDefault("address", "127.0.0.4"));
        int port = Integer.parseInt(a.getOrDefault("port", "443"));
        Keys keys = Keys.of(a);
        start(address, port, tls, keys, a.get("resourceId"));
        VolcTtsStub.start(address, port, tls, keys, a.get("ttsResourceId"));
        System.out.println("Volc AST v2 and TTS stand-ins on " + address.getHostAddress() + " port " + port
                + (tls == null ? " (plain)" : " (TLS)"));
        Thread.currentThread().join();
    }
}
