package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ReconnectingSession {
    public static final long[] RETRY_DELAYS_MS = {1_000L, 2_000L, 5_000L, 10_000L, 20_000L};
    public final String hostUniqueId;
    public final LanguageInfo credentials;
    public final TtsRequestSender webSocketClient;
    public final CallbackAdapter services;
    public final Reviewer clock;
    public final CommentListener chatListener;
    public boolean started;
    public Object socketToken;
    public SessionApiAdapter reconnectTask;
    public SessionApiAdapter heartbeatTask;
    public int retryAttempt;
    public int connectionState = 1;
    public String roomId = "";
    public String lastRoomId = "";
    public String stateDetail = "";
    public long offlineDeadline;
    public long lastPingTime;
    public final HashSet failures = new HashSet();

    public ReconnectingSession(String hostUniqueId, String apiKey, String credential, TtsRequestSender webSocketClient, CallbackAdapter services, Reviewer clock, CommentListener chatListener) {
        this.credentials = buildCredentials(apiKey, credential);
        this.hostUniqueId = clampText(40, hostUniqueId).replaceFirst("^@+", "");
        if (this.hostUniqueId.isEmpty()) {
            RequestHandler2.failIllegalArgument("TikTok 主播账号为空");
            throw null;
        }
        this.webSocketClient = webSocketClient;
        this.services = services;
        this.clock = clock;
        this.chatListener = chatListener;
    }

    public static boolean isCurrentSocket(ReconnectingSession socket, Object token) {
        return socket.started && token != null && socket.socketToken == token;
    }

    public static String buildLocalId(String namespace, String parentId, String clientId, Callback fallbackProvider) {
        if (namespace.isEmpty()) {
            return "local-" + ((String) fallbackProvider.get());
        }
        String value = namespace + "\u0000" + parentId + "\u0000" + clientId;
        StringBuilder output = new StringBuilder("local-");
        byte[] input = value.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte part : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", part));
            }
            return output.append(hex.toString()).toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public static LanguageInfo buildCredentials(String apiKey, String credential) {
        String key = clampText(1024, apiKey);
        if (key.isEmpty()) {
            RequestHandler2.failIllegalArgument("请填写 Tik.Tools API Key");
            return null;
        }
        String cookie = "";
        if (credential != null) {
            cookie = credential.replaceFirst("(?i)^\\s*cookie\\s*:\\s*", "").trim();
        }
        if (cookie.length() > 16_384) {
            cookie = cookie.substring(0, 16_384);
        }
        if (cookie.isEmpty() || cookie.indexOf(13) >= 0 || cookie.indexOf(10) >= 0) {
            RequestHandler2.failIllegalArgument("请填写一行有效的 TikTok 登录 Cookie");
            return null;
        }
        HashSet names = new HashSet();
        for (String part : cookie.split(";")) {
            int position = part.indexOf(61);
            String name = position >= 0 ? part.substring(0, position) : part;
            name = name.trim().toLowerCase(Locale.ROOT);
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        if (!names.contains("sessionid") || !names.contains("tt-target-idc")) {
            RequestHandler2.failIllegalArgument("TikTok 登录 Cookie 至少需要 sessionid 和 tt-target-idc");
            return null;
        }
        return new LanguageInfo(key, cookie, false);
    }

    public static CommentEvent parseChatEvent(JSONObject input) {
        JSONObject user;
        if (!"chat".equals(input.optString("event"))) {
            return null;
        }
        JSONObject data = input.optJSONObject("data");
        user = data == null ? null : data.optJSONObject("user");
        String message = data == null ? "" : clampText(500, data.optString("comment", data.optString("text")));
        if (message.isEmpty()) {
            return null;
        }
        String nickname = clampText(120, user == null ? "" : user.optString("nickname", user.optString("displayName", user.optString("uniqueId"))));
        if (nickname.isEmpty()) {
            nickname = "观众";
        }
        CommentEvent commentEvent = new CommentEvent(clampText(200, data.optString("messageUuid", data.optString("msgId", input.optString("event_id", input.optString("eventId"))))), clampText(120, user == null ? "" : user.optString("userId", user.optString("id"))), clampText(120, user == null ? "" : user.optString("uniqueId", user.optString("unique_id"))), nickname, message);
        return commentEvent;
    }

    public static String clampText(int max, String value) {
        if (value == null) {
            return "";
        }
        String text = value.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\s+", " ").trim();
        if (text.length() > max) {
            text = text.substring(0, max);
        }
        return text;
    }

    public static String displayNameOf(CommentEvent chatEvent) {
        String candidate;
        String normalized;
        String string = null;
        if (chatEvent != null) {
            candidate = chatEvent.uniqueId;
            candidate = chatEvent.nickname.isEmpty() ? (candidate.isEmpty() ? chatEvent.userId : candidate) : chatEvent.nickname;
            normalized = clampText(160, candidate);
            if (!normalized.isEmpty()) {
                string = normalized;
            }
        }
        if (string == null) {
            string = normalized = "anonymous";
        }
        return string;
    }

    public synchronized void connect() {
        if (!this.started || this.checkOfflineTimeout()) {
            return;
        }
        this.socketToken = new Object();
        this.connectionState = 2;
        try {
            this.webSocketClient.connect(new AccountClient(this, this.socketToken, 8, false), "wss://api.tik.tools/?uniqueId=" + this.hostUniqueId + "&apiKey=" + this.credentials.code);
        } catch (RuntimeException error) {
            this.socketToken = null;
            this.scheduleReconnect(false);
        }
    }

    public synchronized ActionResult handleRoomInfo(JSONObject roomInfo) {
        String requestedRoomId = ReconnectingSession.clampText(120, roomInfo.optString("roomId"));
        String requestedUniqueId = ReconnectingSession.clampText(40, roomInfo.optString("uniqueId")).replaceFirst("^@+", "");
        if (!requestedRoomId.isEmpty() && requestedUniqueId.toLowerCase(Locale.ROOT).equals(this.hostUniqueId.toLowerCase(Locale.ROOT))) {
            if (requestedRoomId.equals(this.lastRoomId)) {
                this.socketToken = null;
                this.clearRoom();
                this.scheduleReconnect(true);
                return new ActionResult(19);
            }
            if (requestedRoomId.equals(this.roomId) && this.connectionState == 3) {
                return new ActionResult(19);
            }
            this.roomId = requestedRoomId;
            this.offlineDeadline = 0L;
            this.cancelHeartbeat();
            this.setConnectionState(3, "");
            return new ActionResult(19);
        }
        this.socketToken = null;
        this.clearRoom();
        this.setConnectionState(6, "公屏房间确认失败，请检查主播账号；语音翻译与平台直播继续");
        return new ActionResult(19);
    }

    public synchronized ActionResult recordError(String message) {
        this.failures.add(message);
        return new ActionResult(19);
    }

    public synchronized void handleMessage(String rawMsg) {
        if (!this.started || this.socketToken == null) {
            return;
        }
        if (rawMsg.getBytes(StandardCharsets.UTF_8).length > 65_536) {
            this.recordError("oversize");
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(rawMsg);
        } catch (Exception error) {
            this.recordError("invalid-json");
            return;
        }
        String event = message.optString("event");
        if ("roomInfo".equals(event)) {
            this.handleRoomInfo(message);
            return;
        }
        JSONObject streamControlData = message.optJSONObject("data");
        // The stream ended: remember the room and wait for the next one to go live
        if ("streamEnd".equals(event) || "control".equals(event) && streamControlData != null && streamControlData.optInt("action", -1) == 3) {
            if (!this.roomId.isEmpty()) {
                this.lastRoomId = this.roomId;
            }
            this.socketToken = null;
            this.clearRoom();
            this.scheduleReconnect(true);
            return;
        }
        CommentEvent comment = ReconnectingSession.parseChatEvent(message);
        if (comment == null) {
            this.recordError("chat".equals(event) ? "invalid-chat" : "non-chat");
            return;
        }
        if (this.roomId.isEmpty()) {
            this.recordError("room-unconfirmed");
            return;
        }
        this.chatListener.accept(comment);
    }

    public synchronized void clearRoom() {
        this.cancelHeartbeat();
        this.roomId = "";
    }

    public synchronized void cancelHeartbeat() {
        if (this.heartbeatTask != null) {
            ((java.util.concurrent.Future<?>) this.heartbeatTask.target).cancel(false);
            this.heartbeatTask = null;
        }
    }

    // Gives up waiting for a new live stream once the offline deadline has passed
    public boolean checkOfflineTimeout() {
        synchronized (this) {
            if (this.offlineDeadline != 0L) {
                this.clock.getClass();
                if (System.currentTimeMillis() >= this.offlineDeadline) {
                    synchronized (this) {
                        if (this.reconnectTask != null) {
                            ((java.util.concurrent.Future<?>) this.reconnectTask.target).cancel(false);
                            this.reconnectTask = null;
                        }
                    }
                    this.clearRoom();
                    this.setConnectionState(6, "公屏等待开播已结束（10 分钟），本场尚未接入新直播间；语音翻译与平台直播继续");
                    return true;
                }
            }
            return false;
        }
    }

    public synchronized void scheduleReconnect(boolean immediate) {
        if (!this.started || this.reconnectTask != null) {
            return;
        }
        if (immediate && this.offlineDeadline == 0L) {
            this.clock.getClass();
            this.offlineDeadline = System.currentTimeMillis() + 600_000L;
        }
        if (this.checkOfflineTimeout()) {
            return;
        }
        if (!immediate && this.retryAttempt >= RETRY_DELAYS_MS.length) {
            this.setConnectionState(6, "公屏暂不可用，语音翻译与平台直播继续；本轮有限重连已结束");
            return;
        }
        long delay = immediate ? Math.min(60_000L, this.offlineDeadline - java.lang.System.currentTimeMillis()) : RETRY_DELAYS_MS[this.retryAttempt];
        if (!immediate) {
            ++this.retryAttempt;
        }
        this.connectionState = !immediate ? 4 : 5;
        this.reconnectTask = new SessionApiAdapter(((java.util.concurrent.ScheduledExecutorService) this.services.delegate).schedule(new TaskRunner2(9, this), delay, TimeUnit.MILLISECONDS));
    }

    public synchronized void setConnectionState(int desired, String detail) {
        this.connectionState = desired;
        this.stateDetail = ReconnectingSession.clampText(240, detail);
    }

    public synchronized void start() {
        if (this.started) {
            return;
        }
        this.started = true;
        this.retryAttempt = 0;
        this.offlineDeadline = 0L;
        this.lastRoomId = "";
        this.roomId = "";
        this.failures.clear();
        this.connect();
    }

    public synchronized int getConnectionState() {
        return this.connectionState;
    }

    public synchronized String getRoomId() {
        return this.roomId;
    }

    public synchronized String getStateDetail() {
        return this.stateDetail;
    }
}
