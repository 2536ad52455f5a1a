// Stands in for a live platform's RTMP ingest server (the rtmp://host/app/streamKey address a
// streamer pastes into the app's LIVE_ENTRY page). JDK only: the RTMP handshake (C0/C1/C2 in,
// S0/S1/S2 out), chunk stream reading (formats 0-3, extended timestamps, Set Chunk Size), the AMF0
// publish commands (connect, releaseStream, FCPublish, createStream, publish) answered as an
// ingest server answers them, and counting of the audio (8), video (9) and onMetaData messages it
// receives, which tests read. Plain rtmp on 127.0.0.1, or rtmps (startTls) with the key store
// from -Dstubs.keystore, as MembershipServer uses it.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class RtmpServer {
    /** The stream key the server accepts; a publish under another name is refused (BadName). */
    private final String streamKey;
    private ServerSocket socket;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    /** When set, the handshake is answered with an S0 of version 6 (a server that only speaks encrypted RTMP). */
    public volatile boolean refuseHandshake;

    private final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<byte[]> audio = new CopyOnWriteArrayList<>();
    private final List<byte[]> video = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> metaData = new CopyOnWriteArrayList<>();
    private volatile String connectedApp;
    private volatile String publishing;
    private volatile int clientChunkSize = 128;
    private volatile int handshakes;

    public RtmpServer(String streamKey) {
        this.streamKey = streamKey;
    }

    public void start(int port) throws IOException {
        listen(new ServerSocket(), port);
    }

    /** rtmps: TLS on the accepted connections, with the stand-ins' key store (localhost, 127.0.0.1). */
    public void startTls(int port) throws Exception {
        char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        listen(new ServerSocket(), port);
    }

    /** Set by startTls: each accepted socket is layered with TLS (server mode). */
    private SSLSocketFactory tls;

    private void listen(ServerSocket server, int port) throws IOException {
        socket = server;
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket accepted = socket.accept();
                    Socket client = accepted;
                    if (tls != null) {
                        // Layered with a peer name, which the sandbox's Conscrypt would otherwise
                        // look up through a reflective call Java 17 refuses.
                        SSLSocket secure = (SSLSocket) tls.createSocket(accepted, "localhost", accepted.getPort(), true);
                        secure.setUseClientMode(false);
                        client = secure;
                    }
                    clients.add(client);
                    Socket served = client;
                    Thread t = new Thread(() -> serve(served), "rtmp stand-in client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "rtmp stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** rtmp://127.0.0.1:port/app/key, or rtmps://localhost:port/app/key after startTls. */
    public String url(String app, String key) {
        return (tls != null ? "rtmps://localhost:" : "rtmp://127.0.0.1:") + port() + "/" + app + "/" + key;
    }

    public void stop() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        for (Socket c : clients) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- test API ----

    /** The command names received, in order. */
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** The app named in connect, or null. */
    public String connectedApp() {
        return connectedApp;
    }

    /** The stream name of an accepted publish, or null. */
    public String publishedStream() {
        return publishing;
    }

    public int audioMessages() {
        return audio.size();
    }

    public int videoMessages() {
        return video.size();
    }

    /** The bodies of the audio messages, in order. */
    public List<byte[]> audioBodies() {
        return new ArrayList<>(audio);
    }

    /** The onMetaData properties received, one map per message. */
    public List<Map<String, Object>> metaData() {
        return new ArrayList<>(metaData);
    }

    /** The chunk size the client last set. */
    public int clientChunkSize() {
        return clientChunkSize;
    }

    /** Client connections not yet closed (a connection closes when the client goes away). */
    public int openConnections() {
        return (int) clients.stream().filter(c -> !c.isClosed()).count();
    }

    /** Completed handshakes. */
    public int handshakes() {
        return handshakes;
    }

    /** Waits up to timeoutMs for the condition. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    // ---- connection ----

    private static final class ChunkStream {
        int timestamp;
        int length;
        int typeId;
        int streamId;
        boolean extended;
        ByteArrayOutputStream partial;
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (!handshake(in, out)) return;
            handshakes++;
            Map<Integer, ChunkStream> streams = new HashMap<>();
            int chunkSize = 128;
            while (true) {
                int basic = in.readUnsignedByte();
                int fmt = basic >>> 6;
                int csid = basic & 0x3F;
                if (csid == 0) csid = in.readUnsignedByte() + 64;
                else if (csid == 1) csid = in.readUnsignedByte() + (in.readUnsignedByte() << 8) + 64;
                ChunkStream cs = streams.computeIfAbsent(csid, k -> new ChunkStream());
                if (fmt < 3) {
                    int time = readUInt24(in);
                    if (fmt < 2) {
                        cs.length = readUInt24(in);
                        cs.typeId = in.readUnsignedByte();
                    }
                    if (fmt == 0) cs.streamId = Integer.reverseBytes(in.readInt());
                    cs.extended = time == 0xFFFFFF;
                    if (cs.extended) time = in.readInt();
                    cs.timestamp = fmt == 0 ? time : cs.timestamp + time;
                } else if (cs.extended) {
                    in.readInt();
                }
                if (cs.partial == null) cs.partial = new ByteArrayOutputStream(cs.length);
                int n = Math.min(chunkSize, cs.length - cs.partial.size());
                byte[] part = new byte[n];
                in.readFully(part);
                cs.partial.write(part);
                if (cs.partial.size() < cs.length) continue;
                byte[] body = cs.partial.toByteArray();
                cs.partial = null;
                if (cs.typeId == 1) {
                    chunkSize = readInt(body, 0) & 0x7FFFFFFF;
                    clientChunkSize = chunkSize;
                } else {
                    onMessage(cs.typeId, cs.streamId, body, out);
                }
            }
        } catch (IOException e) {
            // The client went away.
        }
    }

    private boolean handshake(DataInputStream in, OutputStream out) throws IOException {
        int version = in.readUnsignedByte();
        byte[] c1 = new byte[1536];
        in.readFully(c1);
        if (version != 3 || refuseHandshake) {
            out.write(6);
            out.flush();
            return false;
        }
        byte[] s1 = new byte[1536];
        new Random().nextBytes(s1);
        int now = (int) (System.currentTimeMillis() / 1000);
        s1[0] = (byte) (now >>> 24);
        s1[1] = (byte) (now >>> 16);
        s1[2] = (byte) (now >>> 8);
        s1[3] = (byte) now;
        s1[4] = s1[5] = s1[6] = s1[7] = 0;
        out.write(3);
        out.write(s1);
        out.write(c1); // S2 echoes C1
        out.flush();
        byte[] c2 = new byte[1536];
        in.readFully(c2);
        // C2 must echo S1's random part.
        for (int i = 8; i < 1536; i++) {
            if (c2[i] != s1[i]) return false;
        }
        return true;
    }

    private void onMessage(int typeId, int streamId, byte[] body, OutputStream out) throws IOException {
        switch (typeId) {
            case 8 -> audio.add(body);
            case 9 -> video.add(body);
            case 18 -> {
                List<Object> values = decodeAll(body);
                int at = !values.isEmpty() && "@setDataFrame".equals(values.get(0)) ? 1 : 0;
                if (values.size() > at + 1 && "onMetaData".equals(values.get(at)) && values.get(at + 1) instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> props = (Map<String, Object>) values.get(at + 1);
                    metaData.add(props);
                }
            }
            case 20 -> onCommand(decodeAll(body), out);
            // Messages of other types are dropped without a reply here, so an AMF3 command (type
            // 17) or an aggregate message (type 22) gets no answer or count, unlike an RTMP
            // server, which handles both.
            default -> {
                // Acknowledgements, user control and others need no answer.
            }
        }
    }

    private void onCommand(List<Object> values, OutputStream out) throws IOException {
        if (values.size() < 2 || !(values.get(0) instanceof String)) return;
        String name = (String) values.get(0);
        double txn = values.get(1) instanceof Double ? (Double) values.get(1) : 0;
        commands.add(name);
        switch (name) {
            case "connect" -> {
                Object info = values.size() > 2 ? values.get(2) : null;
                connectedApp = info instanceof Map ? String.valueOf(((Map<?, ?>) info).get("app")) : null;
                // The stub announces a window acknowledgement size here but never sends
                // Acknowledgement messages afterwards, whereas a server following the RTMP
                // specification acknowledges the bytes it receives each time a window's worth has
                // arrived.
                sendMessage(out, 2, 5, 0, int32(2_500_000));
                sendMessage(out, 2, 6, 0, concat(int32(2_500_000), new byte[]{2}));
                // The server's own chunk size, so the client's Set Chunk Size reading is used.
                sendMessage(out, 2, 1, 0, int32(4096));
                serverChunkSize = 4096;
                Map<String, Object> props = new LinkedHashMap<>();
                props.put("fmsVer", "FMS/3,0,1,123");
                props.put("capabilities", 31.0);
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("level", "status");
                status.put("code", "NetConnection.Connect.Success");
                status.put("description", "Connection succeeded.");
                status.put("objectEncoding", 0.0);
                sendCommand(out, 0, "_result", txn, props, status);
            }
            case "releaseStream", "FCPublish" -> sendCommand(out, 0, "_result", txn, (Object) null);
            // createStream is always answered with stream id 1, whatever the number of calls,
            // where an ingest server hands out a stream id per createStream on the connection.
            case "createStream" -> sendCommand(out, 0, "_result", txn, null, 1.0);
            case "publish" -> {
                String stream = values.size() > 3 ? String.valueOf(values.get(3)) : "";
                Map<String, Object> status = new LinkedHashMap<>();
                if (stream.equals(streamKey)) {
                    publishing = stream;
                    // User control Stream Begin for stream 1.
                    sendMessage(out, 2, 4, 0, new byte[]{0, 0, 0, 0, 0, 1});
                    status.put("level", "status");
                    status.put("code", "NetStream.Publish.Start");
                    status.put("description", stream + " is now published.");
                } else {
                    status.put("level", "error");
                    status.put("code", "NetStream.Publish.BadName");
                    status.put("description", "Unknown stream key.");
                }
                sendCommand(out, 1, "onStatus", 0, null, status);
            }
            // Unlike an ingest server, which answers deleteStream and FCUnpublish with status
            // messages such as NetStream.Unpublish.Success, this stub sends nothing back for them
            // or for any other unlisted command.
            default -> {
                // deleteStream, FCUnpublish: recorded only.
            }
        }
    }

    private int serverChunkSize = 128;

    private void sendCommand(OutputStream out, int streamId, String name, double txn, Object... args) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        encode(body, name);
        encode(body, txn);
        for (Object arg : args) encode(body, arg);
        sendMessage(out, 3, 20, streamId, body.toByteArray());
    }

    private synchronized void sendMessage(OutputStream out, int csid, int typeId, int streamId, byte[] body) throws IOException {
        int chunk = typeId == 1 ? 128 : serverChunkSize;
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(csid);
        msg.write(new byte[3]);
        msg.write(body.length >>> 16);
        msg.write(body.length >>> 8);
        msg.write(body.length);
        msg.write(typeId);
        msg.write(int32(Integer.reverseBytes(streamId)));
        int offset = 0;
        do {
            if (offset > 0) msg.write(0xC0 | csid);
            int n = Math.min(chunk, body.length - offset);
            msg.write(body, offset, n);
            offset += n;
        } while (offset < body.length);
        out.write(msg.toByteArray());
        out.flush();
    }

    // ---- AMF0 ----

    private static List<Object> decodeAll(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        List<Object> values = new ArrayList<>();
        while (in.available() > 0) values.add(decode(in));
        return values;
    }

    private static final Object UNDEFINED = new Object();

    private static Object decode(DataInputStream in) throws IOException {
        int marker = in.readUnsignedByte();
        switch (marker) {
            case 0:
                return in.readDouble();
            case 1:
                return in.readUnsignedByte() != 0;
            case 2:
                return readString(in);
            case 3:
                return readProperties(in);
            case 5:
                return null;
            case 6:
                return UNDEFINED;
            case 8:
                in.readInt();
                return readProperties(in);
            case 10: {
                int count = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < count; i++) list.add(decode(in));
                return list;
            }
            case 12: {
                byte[] s = new byte[in.readInt()];
                in.readFully(s);
                return new String(s, StandardCharsets.UTF_8);
            }
            default:
                // Only the AMF0 markers above are read; any other marker, such as a date (11) or a
                // reference (7), makes serve end the connection, where a full AMF0 decoder accepts
                // them.
                throw new IOException("AMF0 marker " + marker + " not handled");
        }
    }

    private static Map<String, Object> readProperties(DataInputStream in) throws IOException {
        Map<String, Object> props = new LinkedHashMap<>();
        while (true) {
            String key = readString(in);
            if (key.isEmpty()) {
                int end = in.readUnsignedByte();
                if (end != 9) throw new IOException("AMF0 object end expected");
                return Collections.unmodifiableMap(props);
            }
            props.put(key, decode(in));
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] s = new byte[in.readUnsignedShort()];
        in.readFully(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    private static void encode(ByteArrayOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.write(5);
        } else if (value instanceof Double d) {
            out.write(0);
            out.write(long64(Double.doubleToLongBits(d)));
        } else if (value instanceof Boolean b) {
            out.write(1);
            out.write(b ? 1 : 0);
        } else if (value instanceof String s) {
            out.write(2);
            writeString(out, s);
        } else if (value instanceof Map<?, ?> map) {
            out.write(3);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                writeString(out, (String) e.getKey());
                encode(out, e.getValue());
            }
            out.write(new byte[]{0, 0, 9});
        } else {
            throw new IOException("cannot encode " + value);
        }
    }

    private static void writeString(ByteArrayOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >>> 8);
        out.write(b.length);
        out.write(b);
    }

    private static int readUInt24(InputStream in) throws IOException {
        int a = in.read(), b = in.read(), c = in.read();
        if ((a | b | c) < 0) throw new EOFException();
        return a << 16 | b << 8 | c;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] long64(long v) {
        return new byte[]{(byte) (v >>> 56), (byte) (v >>> 48), (byte) (v >>> 40), (byte) (v >>> 32),
                (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
