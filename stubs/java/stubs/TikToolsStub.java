// Stand-in for Tik.Tools (api.tik.tools), the TikTok live-comments service: the comments WebSocket
// wss://api.tik.tools/?uniqueId=..&apiKey=.. that unnamed.ReconnectingSession reads, the quota preflight
// GET /webcast/rate_limits/<apiKey> (RequestHandler2.readJson) and POST /chat-send?apiKey=.. with the
// x-cookie-header (TranslationChatClient.sendChatMessage). The real service can't be had: rooms, comments
// and quotas are whatever the test or the console runner gives it; the server invents no event.
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class TikToolsStub implements WebSocketServer.Handler, Closeable {
    public static final String HOST = "api.tik.tools";
    public static final String ADDRESS = "127.0.0.10";
    /** Close codes ReconnectingSession's listener acts on: bad key, host not live, stream ended. */
    public static final int CLOSE_AUTH = 4401;
    public static final int CLOSE_NOT_LIVE = 4404;
    public static final int CLOSE_STREAM_END = 4005;
    public static final int CLOSE_TOO_MANY = 4429;

    /** One API key's account: tier and quota as the test sets them, and the messages sent through it. */
    public static final class Account {
        public final String apiKey;
        public volatile String tier;
        /** API calls left; each accepted chat-send takes one. */
        public volatile int remaining;
        /** Comment sockets this key may hold open at once. */
        public volatile int websocketLimit;
        /** Accepted chat-send bodies, each with msg_id and the cookie header it came with. */
        public final List<JSONObject> sent = new ArrayList<>();

        Account(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Live rooms by host account (lower case, no @): the room id the test gave. */
    private final Map<String, String> liveRooms = new ConcurrentHashMap<>();
    /** Accepted comment sockets. */
    private final Set<WebSocketServer.Connection> open = ConcurrentHashMap.newKeySet();
    private WebSocketServer server;
    private int messageSeq;

    /** Serves api.tik.tools on address:port (443 with stubs/hosts; tls null = plain). */
    public static TikToolsStub start(InetAddress address, int port, SSLContext tls) throws IOException {
        TikToolsStub stub = new TikToolsStub();
        stub.server = WebSocketServer.shared(address, port, tls).route("/", stub);
        return stub;
    }

    /** At ADDRESS:443 with the default key store (WebSocketServer.defaultTls). */
    public static TikToolsStub start() throws Exception {
        return start(InetAddress.getByName(ADDRESS), 443, WebSocketServer.defaultTls());
    }

    public int port() {
        return server.getPort();
    }

    public void stop() {
        server.unroute("/");
    }

    @Override
    public void close() {
        stop();
    }

    /** Creates or updates the account of an API key. */
    public Account account(String apiKey, String tier, int remaining, int websocketLimit) {
        Account account = accounts.computeIfAbsent(apiKey, Account::new);
        account.tier = tier;
        account.remaining = remaining;
        account.websocketLimit = websocketLimit;
        return account;
    }

    public Account account(String apiKey) {
        return accounts.get(apiKey);
    }

    private static String hostKey(String uniqueId) {
        return uniqueId == null ? "" : uniqueId.trim().replaceFirst("^@+", "").toLowerCase(Locale.ROOT);
    }

    /** The host goes live in roomId: open sockets for it get roomInfo now, later ones on connect. */
    public int goLive(String uniqueId, String roomId) {
        liveRooms.put(hostKey(uniqueId), roomId);
        int n = 0;
        for (WebSocketServer.Connection c : sockets(uniqueId)) {
            n += send(c, roomInfo(c)) ? 1 : 0;
        }
        return n;
    }

    /** A viewer comment in the host's live room; returns the sockets it reached (0 when not live). */
    public int chat(String uniqueId, String msgId, String userId, String userUniqueId, String nickname, String comment) {
        JSONObject user = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            user.put("userId", userId).put("uniqueId", userUniqueId).put("nickname", nickname);
            data.put("msgId", msgId).put("comment", comment).put("user", user);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return liveRooms.containsKey(hostKey(uniqueId)) ? emit(uniqueId, event("chat", data)) : 0;
    }

    /** The stream ends: streamEnd goes out, then the sockets close with 4005. */
    public int endStream(String uniqueId) {
        return end(uniqueId, "streamEnd", new JSONObject());
    }

    /** A control event (action 3 = the stream ended, which also ends the room here). */
    public int control(String uniqueId, int action) {
        try {
            JSONObject data = new JSONObject().put("action", action);
            return action == 3 ? end(uniqueId, "control", data) : emit(uniqueId, event("control", data));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private int end(String uniqueId, String name, JSONObject data) {
        String roomId = liveRooms.remove(hostKey(uniqueId));
        try {
            data.put("roomId", roomId == null ? "" : roomId);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        int n = emit(uniqueId, event(name, data));
        for (WebSocketServer.Connection c : sockets(uniqueId)) {
            c.close(CLOSE_STREAM_END, "stream ended");
        }
        return n;
    }

    /** Sends any event object as given to every open socket of the host. */
    public int emit(String uniqueId, JSONObject event) {
        int n = 0;
        for (WebSocketServer.Connection c : sockets(uniqueId)) {
            n += send(c, event) ? 1 : 0;
        }
        return n;
    }

    private static JSONObject event(String name, JSONObject data) {
        try {
            return new JSONObject().put("event", name).put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ReconnectingSession.handleRoomInfo reads roomId and uniqueId at the top level.
    private JSONObject roomInfo(WebSocketServer.Connection c) {
        try {
            String uniqueId = c.request.params.getOrDefault("uniqueId", "");
            return new JSONObject().put("event", "roomInfo").put("roomId", liveRooms.getOrDefault(hostKey(uniqueId), ""))
                    .put("uniqueId", uniqueId.replaceFirst("^@+", ""));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean send(WebSocketServer.Connection c, JSONObject event) {
        try {
            c.sendText(event.toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Open comment sockets of a host. */
    public List<WebSocketServer.Connection> sockets(String uniqueId) {
        List<WebSocketServer.Connection> list = new ArrayList<>();
        for (WebSocketServer.Connection c : open) {
            if (c.isOpen() && hostKey(c.request.params.get("uniqueId")).equals(hostKey(uniqueId))) {
                list.add(c);
            }
        }
        return list;
    }

    private int socketsOfKey(String apiKey) {
        int n = 0;
        for (WebSocketServer.Connection c : open) {
            n += c.isOpen() && apiKey.equals(c.request.params.get("apiKey")) ? 1 : 0;
        }
        return n;
    }

    /** Waits until the host has at least n open sockets. */
    public boolean awaitSockets(String uniqueId, int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (sockets(uniqueId).size() < n) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    // ---- the comments WebSocket ----

    @Override
    public void onOpen(WebSocketServer.Connection c) throws IOException {
        Account account = accounts.get(c.request.params.getOrDefault("apiKey", ""));
        String uniqueId = c.request.params.getOrDefault("uniqueId", "");
        synchronized (this) {
            if (account == null) {
                c.close(CLOSE_AUTH, "invalid api key");
                return;
            }
            if (socketsOfKey(account.apiKey) >= account.websocketLimit) {
                c.close(CLOSE_TOO_MANY, "websocket limit reached");
                return;
            }
            if (hostKey(uniqueId).isEmpty() || !liveRooms.containsKey(hostKey(uniqueId))) {
                c.close(CLOSE_NOT_LIVE, "LIVE not found");
                return;
            }
            open.add(c);
        }
        send(c, roomInfo(c));
    }

    @Override
    public void onClose(WebSocketServer.Connection c, int code, String reason) {
        open.remove(c);
    }

    // ---- REST ----

    @Override
    public WebSocketServer.Reply http(WebSocketServer.Request request, byte[] body) {
        try {
            if ("GET".equals(request.method) && request.path.startsWith("/webcast/rate_limits/")) {
                return rateLimits(URLDecoder.decode(request.path.substring("/webcast/rate_limits/".length()), StandardCharsets.UTF_8));
            }
            if ("POST".equals(request.method) && request.path.equals("/chat-send")) {
                return chatSend(request, new String(body, StandardCharsets.UTF_8));
            }
            return error(404, "not found: " + request.method + " " + request.path);
        } catch (JSONException e) {
            return error(500, "stand-in error: " + e.getMessage());
        }
    }

    private WebSocketServer.Reply rateLimits(String apiKey) throws JSONException {
        Account account = accounts.get(apiKey);
        if (account == null) {
            return error(401, "invalid api key");
        }
        JSONObject data = new JSONObject().put("tier", account.tier)
                .put("api", new JSONObject().put("remaining", Math.max(0, account.remaining)))
                .put("websocket", new JSONObject().put("limit", account.websocketLimit).put("current", socketsOfKey(apiKey)));
        return new WebSocketServer.Reply(200, new JSONObject().put("status_code", 0).put("data", data).toString());
    }

    private WebSocketServer.Reply chatSend(WebSocketServer.Request request, String body) throws JSONException {
        Account account = accounts.get(request.params.getOrDefault("apiKey", ""));
        if (account == null) {
            return error(401, "invalid api key");
        }
        if (!"basic".equals(account.tier) && !"pro".equals(account.tier) && !"ultra".equals(account.tier)) {
            return error(403, "chat sending needs the basic, pro or ultra tier");
        }
        String cookie = request.header("x-cookie-header");
        if (!cookieNames(cookie).contains("sessionid") || !cookieNames(cookie).contains("tt-target-idc")) {
            return error(401, "x-cookie-header needs sessionid and tt-target-idc");
        }
        JSONObject message;
        try {
            message = new JSONObject(body);
        } catch (JSONException e) {
            return error(400, "body is not a JSON object");
        }
        String channel = message.optString("channel").replaceFirst("^@+", "");
        String text = message.optString("text");
        if (channel.isEmpty() || text.trim().isEmpty()) {
            return error(400, "channel and text are required");
        }
        if (!liveRooms.containsKey(hostKey(channel))) {
            return error(409, "channel is not live");
        }
        String msgId;
        synchronized (account) {
            if (account.remaining <= 0) {
                return error(429, "api quota used up");
            }
            account.remaining--;
            msgId = "msg-" + (++messageSeq);
            account.sent.add(new JSONObject().put("msg_id", msgId).put("channel", channel).put("text", text)
                    .put("roomId", liveRooms.getOrDefault(hostKey(channel), "")).put("cookie", cookie));
        }
        return new WebSocketServer.Reply(200, new JSONObject().put("status_code", 0).put("delivered", true)
                .put("msg_id", msgId).toString());
    }

    private static List<String> cookieNames(String cookie) {
        List<String> names = new ArrayList<>();
        for (String part : cookie.split(";")) {
            int eq = part.indexOf('=');
            names.add((eq < 0 ? part : part.substring(0, eq)).trim().toLowerCase(Locale.ROOT));
        }
        return names;
    }

    private static WebSocketServer.Reply error(int status, String message) {
        try {
            return new WebSocketServer.Reply(status, new JSONObject().put("status_code", status).put("message", message).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Console runner: java stubs.TikToolsStub key=KEY [tier=pro] [remaining=100] [wslimit=1]
     * [address=127.0.0.10] [port=443], TLS from -Dstubs.keystore. Then reads commands from stdin:
     * live HOST ROOM | chat HOST MSGID USER NICK TEXT.. | end HOST | control HOST ACTION |
     * quota KEY TIER REMAINING WSLIMIT | sent KEY | quit.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> a = WebSocketServer.args(args);
        TikToolsStub stub = start(InetAddress.getByName(a.getOrDefault("address", ADDRESS)),
                Integer.parseInt(a.getOrDefault("port", "443")), WebSocketServer.defaultTls());
        if (a.containsKey("key")) {
            stub.account(a.get("key"), a.getOrDefault("tier", "pro"), Integer.parseInt(a.getOrDefault("remaining", "100")),
                    Integer.parseInt(a.getOrDefault("wslimit", "1")));
        }
        System.out.println("Tik.Tools stand-in on " + a.getOrDefault("address", ADDRESS) + ":" + stub.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 6);
            try {
                switch (w[0]) {
                    case "live": System.out.println("roomInfo to " + stub.goLive(w[1], w[2])); break;
                    case "chat": System.out.println("chat to " + stub.chat(w[1], w[2], w[3], w[3], w[4], w[5])); break;
                    case "end": System.out.println("streamEnd to " + stub.endStream(w[1])); break;
                    case "control": System.out.println("control to " + stub.control(w[1], Integer.parseInt(w[2]))); break;
                    case "quota": stub.account(w[1], w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
                    case "sent": System.out.println(stub.account(w[1]) == null ? "no such key" : stub.account(w[1]).sent); break;
                    case "quit": stub.stop(); return;
                    case "": break;
                    default: System.out.println("unknown command " + w[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
