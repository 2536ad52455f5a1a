/*
 * Streams microphone PCM to a realtime speech WebSocket and routes the server's JSON events back
 * to a StreamListener. The constructor validates the key, builds the session.update payload and
 * calls connect, which opens the socket after posting a watchdog on the main Handler; onOpen then
 * sends the session update as the first frame. Every socket callback first checks that its
 * connection is still the current socket, and incoming frames are queued on a byte-limited backlog
 * while dispatchServerEvent turns a parsed event into listener calls. The closed, finishing and
 * closing flags gate each path, and fail and closeSession are the two one-shot teardowns that
 * release the client and notify the listener on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class RealtimeSpeechSession extends Preconditions implements AudioSink {
    /**
     * Fallback category in errorCode when the code matches none of the keyword groups.
     */
    private static final String OTHER = "OTHER";
    private static final long SOCKET_PING_INTERVAL_SECONDS = 15L;
    /**
     * Milliseconds before the per-attempt watchdog posted by connect fires, longer than the
     * client's own 8-second connect timeout.
     */
    private static final long CONNECT_TIMEOUT = 12000L;

    public final StreamListener listener;
    public final String endpoint;
    public final String apiKey;
    public final String workspace;
    public final HttpClient client;
    public final Handler mainHandler;
    /**
     * Whichever of fail or closeSession runs first sets this, so teardown happens exactly once and
     * every entry point checks it.
     */
    public final AtomicBoolean closed = new AtomicBoolean();
    public final FrameBuffers pendingAudio;
    /**
     * Queue for incoming server events; enqueueEvent charges each entry's size against a 512000
     * budget held in pendingBytes.
     */
    public final SerialTaskExecutor backlog = new SerialTaskExecutor();
    public final JSONObject sessionUpdate;
    /**
     * Current connection; the retry path and both teardowns null it, so late callbacks from the
     * old socket are treated as stale.
     */
    public volatile WebSocketConnection socket;
    /**
     * Watchdog for the latest attempt; connect replaces it, and retry, finish and teardown remove
     * it.
     */
    public ReconnectTask timeoutTask;
    /**
     * Gates sendAudio and whether finishSession sends session.finish or closes at once.
     */
    public volatile boolean sessionReady;
    /**
     * Set by finishSession; blocks new connects, audio and onOpen, and makes a later transport
     * failure close quietly.
     */
    public volatile boolean finishing;
    /**
     * Count of frames accepted by onMessage; any nonzero value rules out the retry in onFailure.
     */
    public int frameCount;
    /**
     * Connection attempt number: 1 for the first and 2 after the one allowed retry; connect hands
     * it to the watchdog.
     */
    public int state;
    /**
     * Set once the server starts or finishes closing; after that, send failures go unreported and
     * onFailure is ignored.
     */
    public volatile boolean closing;

    public RealtimeSpeechSession(
            String baseUrl,
            String workspace,
            String apiKey,
            String model,
            boolean transcribe,
            JSONObject options,
            String[][] params,
            StreamListener listener) {
        HttpClientConfig config = new HttpClientConfig();
        TimeUnit unit = TimeUnit.SECONDS;
        config.connectTimeout(8L, unit);
        config.readTimeout(0L, TimeUnit.MILLISECONDS);
        // Redirects and client-level retries are turned off, leaving the single reconnect decision
        // to onFailure.
        config.followRedirects = false;
        config.followSslRedirects = false;
        config.retryOnConnectionFailure = false;
        config.pingIntervalMillis = HttpUtil.checkDuration("interval", SOCKET_PING_INTERVAL_SECONDS, unit);
        this.client = new HttpClient(config);
        this.pendingAudio = new FrameBuffers(7);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.state = 1;
        // Rejects a key that is null, blank, longer than 4096 chars or holding CR or LF, since it
        // must fit one header line; throw null raises a NullPointerException after the report.
        if (apiKey == null || apiKey.trim().isEmpty() || apiKey.length() > 4096 || apiKey.contains("\r") || apiKey.contains("\n")) {
            ErrorLogger.report("\u8bf7\u586b\u5199\u6709\u6548\u7684\u5343\u95ee API Key");
            throw null;
        }
        this.listener = listener;
        this.sessionUpdate = FrameBuffers.buildSessionUpdate(model, transcribe, options, params);
        this.apiKey = apiKey;
        this.workspace = workspace;
        this.endpoint = FrameBuffers.buildRealtimeUrl(baseUrl, workspace);
        // All fields are assigned before this call because socket callbacks can arrive as soon as
        // it returns.
        this.connect();
    }

    public synchronized void connect() {
        if (closed.get() || finishing) {
            return;
        }
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.url(this.endpoint);
        requestBuilder.header("Authorization", "Bearer " + this.apiKey);
        requestBuilder.header("X-DashScope-WorkSpace", this.workspace);
        HttpRequest request = new HttpRequest(requestBuilder);
        // Only one watchdog stays pending, for the newest attempt.
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
        }
        // The timeout task remembers which connection attempt it guards
        timeoutTask = new ReconnectTask(this, state, 0);
        mainHandler.postDelayed(timeoutTask, CONNECT_TIMEOUT);
        // connect holds the lock, so a synchronized callback such as onOpen cannot compare against
        // socket before this assignment completes.
        socket = client.newWebSocket(request, this);
    }

    @Override
    public boolean sendAudio(byte[] audioData) {
        WebSocketConnection webSocket = socket;
        // Before the session is ready or once it is ending, chunks are refused without any error.
        if (!sessionReady || finishing || closing || closed.get() || webSocket == null) {
            return false;
        }
        // Expects 16-bit PCM chunks of limited size
        if (audioData == null || (audioData.length & 1) != 0 || audioData.length > 6400) {
            // Bad input ends the whole session rather than skipping the chunk, reported with the
            // flag false.
            fail("\u9ea6\u514b\u98ce\u97f3\u9891\u683c\u5f0f\u65e0\u6548", false);
            return false;
        }
        long bufferedBytes;
        synchronized (webSocket) {
            bufferedBytes = webSocket.queueSize;
        }
        // More than 44000 queued bytes ends the session rather than letting audio pile up behind a
        // slow link.
        if (bufferedBytes > 44000L) {
            fail("\u7f51\u7edc\u53d1\u9001\u79ef\u538b\uff0c\u5df2\u505c\u6b62\u540c\u4f20\uff0c\u76f4\u64ad\u753b\u9762\u4fdd\u6301", false);
            return false;
        }
        try {
            JSONObject frame = FrameBuffers.newEvent("input_audio_buffer.append");
            frame.put("audio", Base64.getEncoder().encodeToString(audioData));
            // While closing, a refused frame is expected and not reported; otherwise it is a
            // dropped link, reported with the flag true.
            if (!webSocket.send(frame.toString())) {
                if (closing) {
                    return false;
                }
                fail("\u540c\u4f20\u8fde\u63a5\u5df2\u4e2d\u65ad", true);
                return false;
            }
            return true;
        } catch (Exception e) {
            fail("\u97f3\u9891\u53d1\u9001\u5931\u8d25", false);
            return false;
        }
    }

    @Override
    public void finish() {
        finishSession(2500L);
    }

    @Override
    public void close() {
        closeSession();
    }

    @Override
    public synchronized void onOpen(WebSocketConnection webSocket) {
        // A stale socket, or one opened after finish or teardown, is cancelled instead of used.
        if (webSocket != socket || closed.get() || finishing) {
            webSocket.cancel();
            return;
        }
        if (!webSocket.send(sessionUpdate.toString())) {
            fail("\u65e0\u6cd5\u5f00\u59cb\u540c\u4f20\u8fde\u63a5", true);
        }
    }

    @Override
    public void onMessage(WebSocketConnection webSocket, String payload) {
        synchronized (this) {
            if (webSocket != socket || closed.get()) {
                return;
            }
            // Counted under the lock so onFailure sees whether any frame arrived.
            frameCount++;
        }
        // A frame over 512000 chars could never fit the backlog budget, so it ends the session
        // directly.
        if (payload.length() > 512000) {
            fail("\u6536\u5230\u65e0\u6548\u7684\u540c\u4f20\u6570\u636e\uff08QW_OTHER_FRAME_LIMIT\uff09", false);
            return;
        }
        // The payload's char count is what gets charged against the backlog budget.
        enqueueEvent(webSocket, payload.length(), new DeferredAction(this, webSocket, payload, 10));
    }

    public void enqueueEvent(WebSocketConnection webSocket, int byteSize, Runnable runnable) {
        SerialTaskExecutor backlog = this.backlog;
        DeferredAction action = new DeferredAction(this, webSocket, runnable, 9);
        synchronized (backlog) {
            // Accept the event only while the pending byte total stays within the limit
            if (!backlog.closed && byteSize >= 0) {
                int pendingBytes = backlog.pendingBytes;
                // Written as a subtraction so the sum cannot overflow; e.g. with 500000 pending,
                // 12000 fits but 20000 does not and falls through to fail.
                if (byteSize <= 512000 - pendingBytes) {
                    backlog.pendingBytes = pendingBytes + byteSize;
                    backlog.pendingCount++;
                    try {
                        backlog.executor.execute(new QueuedTask(byteSize, 3, backlog, action));
                        return;
                    } catch (RejectedExecutionException e) {
                        // Undo the reservation when the executor refuses the task, so the counters
                        // match what is queued.
                        backlog.pendingBytes -= byteSize;
                        backlog.pendingCount--;
                    }
                }
            }
        }
        // Overflow, a closed backlog and a refused task all end here; after teardown there is
        // nothing left to report.
        if (!closed.get()) {
            fail("\u8bd1\u58f0\u63a5\u6536\u79ef\u538b\u5df2\u8fbe\u4e0a\u9650\uff0c\u5df2\u505c\u6b62\u540c\u4f20\uff08QW_EVENT_BACKLOG\uff09", false);
        }
    }

    @Override
    public synchronized void onClosing(WebSocketConnection webSocket, int code, String reason) {
        if (webSocket != socket || closed.get()) {
            return;
        }
        closing = true;
        // Queued behind earlier events with zero size, so the byte budget cannot refuse it, though
        // it still counts in pendingCount.
        enqueueEvent(webSocket, 0, new ReconnectTask(this, code, 2));
    }

    @Override
    public synchronized void onClosed(WebSocketConnection webSocket, int code, String reason) {
        if (webSocket != socket || closed.get()) {
            return;
        }
        closing = true;
        // Code 1005 means no status was received and may not be sent in a close frame, so it is
        // answered with 1000.
        webSocket.close(code == 1005 ? 1000 : code, "");
        enqueueEvent(webSocket, 0, new ReconnectTask(this, code, 1));
    }

    @Override
    public synchronized void onFailure(WebSocketConnection webSocket, Exception throwable, HttpResponse response) {
        String errorCode;
        if (webSocket != socket || closed.get() || closing) {
            return;
        }

        // Once finish was requested, a transport error just ends the session without an error
        // report.
        if (finishing) {
            closeSession();
            return;
        }

        // Source 1 means the failure came without an HTTP response, 2 that the handshake got one.
        int source = response == null ? 1 : 2;
        Integer statusCode = response == null ? null : response.code;
        boolean isRetryable = AudioSink.isRetryable(throwable, statusCode);

        // A single retry is allowed for the first attempt if nothing has been received yet
        if (!sessionReady && !finishing && !closed.get() && isRetryable && this.state == 1 && frameCount <= 0
                && (source == 2
                ? statusCode != null && statusCode != 400 && statusCode != 401 && statusCode != 403
                && statusCode != 404 && statusCode != 409 && statusCode != 422 && statusCode != 429
                : source == 1)) {
            // State 2 makes this branch unreachable for later failures, and nulling socket makes
            // callbacks from the cancelled connection stale; e.g. a retryable 503 before any frame
            // takes this path, while 429 or 401 goes to fail.
            this.state = 2;
            socket = null;
            mainHandler.removeCallbacks(timeoutTask);
            webSocket.cancel();
            mainHandler.postDelayed(new SessionAction(this, 1), 200L);
            return;
        }
        // E.g. an SSLException maps to QW_TRANSPORT_TLS whatever the status, and a plain 502 to
        // QW_TRANSPORT_HTTP_5XX.
        errorCode = transportErrorCode(throwable, statusCode);
        fail("\u540c\u4f20\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad\uff08" + errorCode + "\uff09\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u548c\u8fde\u63a5\u8bbe\u7f6e", isRetryable);
    }

    public static void dispatchServerEvent(FrameBuffers protocol, StreamListener listener, JSONObject event, Consumer consumer) throws JSONException {
        String type = event.optString("type");
        
        // Speech boundaries and item creation go to the listener as raw JSON.
        if ("input_audio_buffer.speech_started".equals(type) || 
            "input_audio_buffer.speech_stopped".equals(type) || 
            "conversation.item.created".equals(type)) {
            listener.onJson(event);
        }
        
        String itemId = providerItemId(event);
        // By precedence, an audio delta with data or an audio done needs a usable id; without one
        // the whole event is dropped.
        if (("response.audio.delta".equals(type) && !event.optString("delta").isEmpty() || 
             "response.audio.done".equals(type)) && itemId.isEmpty()) {
            ErrorLogger.report("Missing provider audio unit");
            return;
        }
        
        if (type.startsWith("response.audio.") && !itemId.isEmpty()) {
            // Writes back the trimmed, validated id so later steps and listeners see that value.
            event.put("item_id", itemId);
        }
        
        byte[] audioData = protocol.decodeAudioDelta(event);
        if (audioData != null) {
            if (itemId.isEmpty()) {
                ErrorLogger.report("Missing provider audio unit");
                return;
            }
            listener.onBinary2(itemId, audioData);
        }
        
        if ("response.audio.done".equals(type)) {
            if (itemId.isEmpty()) {
                ErrorLogger.report("Missing provider audio unit");
                return;
            }
            listener.onRemove(itemId);
        }
        
        // Input transcription is flagged true and response text false; a null extract returns
        // early, which also skips the final-transcript block.
        if (type.startsWith("conversation.item.input_audio_transcription.")) {
            String transcription = protocol.extractText(event);
            if (transcription == null) return;
            listener.onFlag(transcription, true);
            if ("conversation.item.input_audio_transcription.completed".equals(type)) {
                // The completed transcript is keyed by the raw item_id field, not by the validated
                // id.
                listener.onNamedMessage(event.optString("item_id"), transcription);
            }
        } else if (type.startsWith("response.text.") || type.startsWith("response.audio_transcript.")) {
            String transcription = protocol.extractText(event);
            if (transcription == null) return;
            listener.onFlag(transcription, false);
            if (!itemId.isEmpty()) {
                listener.onFlaggedMessage(itemId, transcription, type.endsWith(".done"));
            }
        }
        
        // text is preferred over transcript when that key exists; the value is trimmed by Unicode
        // whitespace class, capped at 2000 chars and passed to consumer rather than to the
        // listener directly.
        if (("response.text.done".equals(type) || "response.audio_transcript.done".equals(type)) && 
            event.opt(event.has("text") ? "text" : "transcript") instanceof String) {
            String text = ((String) (event.has("text") ? event.opt("text") : event.opt("transcript")))
                    .replaceAll("^\\p{IsWhite_Space}+|\\p{IsWhite_Space}+$", "");
            JSONObject transcriptJson = new JSONObject()
                    .put("type", type)
                    .put("item_id", itemId)
                    .put("text", text.substring(0, Math.min(text.length(), 2000)));
            consumer.accept(new DispatchTask(14, listener, transcriptJson));
        }
    }

    public static String providerItemId(JSONObject event) {
        // item_id is tried before response_id, each trimmed and required to be 1 to 160 letters,
        // digits or . _ : -; e.g. item_id "item 1" fails on the space, so response_id "resp_9" is
        // returned, and if both fail the result is empty.
        String[] fields = new String[]{"item_id", "response_id"};
        for (String field : fields) {
            String value = event.optString(field).trim();
            if (value.matches("[A-Za-z0-9._:-]{1,160}")) {
                return value;
            }
        }
        return "";
    }

    public static String errorCode(JSONObject event) {
        String type = event.optString("type");
        // A frame with no type but with code, message and request_id counts as a gateway error.
        String eventType = "error".equals(type) ? "ERROR" : ("response.failed".equals(type) ? "RESPONSE_FAILED" : ("conversation.item.input_audio_transcription.failed".equals(type) ? "TRANSCRIPTION_FAILED" : (type.isEmpty() && event.has("code") && event.has("message") && event.has("request_id") ? "GATEWAY" : "OTHER_FAILED")));
        
        JSONObject error = event.optJSONObject("error");
        JSONObject response = event.optJSONObject("response");
        JSONObject statusDetails = response == null ? null : response.optJSONObject("status_details");
        // The error object is taken from error, or else from response.status_details.error.
        if (error == null && statusDetails != null) {
            error = statusDetails.optJSONObject("error");
        }
        
        String code = event.optString("code");
        if (error != null) {
            // A code inside the error object overrides the top-level code, which remains the
            // fallback.
            code = error.optString("code", code);
        }
        
        String normalizedCode = code.toLowerCase(Locale.ROOT);
        String errorCategory;
        // Groups are tested in order and the first substring hit wins: "Throttling.RateQuota"
        // lowercases to contain "quota", so an error event yields QW_ERROR_QUOTA, not RATE.
        if (normalizedCode.contains("quota") || normalizedCode.contains("balance") || normalizedCode.contains("credit")) {
            errorCategory = "QUOTA";
        } else if (normalizedCode.contains("rate") || normalizedCode.contains("throttl") || normalizedCode.contains("limit")) {
            errorCategory = "RATE";
        } else if (normalizedCode.contains("apikey") || normalizedCode.contains("api_key") || normalizedCode.contains("auth") || normalizedCode.contains("401")) {
            errorCategory = "AUTH";
        } else if (normalizedCode.contains("permission") || normalizedCode.contains("accessdenied") || normalizedCode.contains("forbidden") || normalizedCode.contains("403")) {
            errorCategory = "PERMISSION";
        } else if (normalizedCode.contains("invalid") || normalizedCode.contains("parameter") || normalizedCode.contains("unsupported")) {
            errorCategory = "REQUEST";
        } else if (normalizedCode.contains("internal") || normalizedCode.contains("unavailable") || normalizedCode.contains("service")) {
            errorCategory = "SERVICE";
        } else {
            errorCategory = OTHER;
        }
        
        return "QW_" + eventType + "_" + errorCategory;
    }

    public static String transportErrorCode(Exception exception, Integer statusCode) {
        // TLS is checked before the status, and ProtocolException before IOException since it is a
        // subclass, so the more specific label wins.
        if (exception instanceof SSLException) {
            return "QW_TRANSPORT_TLS";
        } else if (statusCode != null) {
            if (statusCode >= 400 && statusCode <= 499) {
                return "QW_TRANSPORT_HTTP_4XX";
            }
            return statusCode >= 500 && statusCode <= 599 ? "QW_TRANSPORT_HTTP_5XX" : "QW_TRANSPORT_HTTP_OTHER";
        } else if (exception instanceof SocketTimeoutException) {
            // The message prefix tells a missed ping reply from an ordinary timeout.
            return exception.getMessage() != null && exception.getMessage().startsWith("sent ping but didn't receive pong within ") ? "QW_TRANSPORT_PONG_TIMEOUT" : "QW_TRANSPORT_TIMEOUT";
        } else {
            return exception instanceof ProtocolException ? "QW_TRANSPORT_PROTOCOL" : (exception instanceof IOException ? "QW_TRANSPORT_IO" : "QW_TRANSPORT_OTHER");
        }
    }

    public synchronized void fail(String message, boolean errorAudio) {
        // Only the first of fail or closeSession proceeds; later calls return.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        backlog.close();
        pendingAudio.clearState();
        // Clearing every main-thread callback also drops the watchdog and any pending finish or
        // retry action.
        mainHandler.removeCallbacksAndMessages(null);

        WebSocketConnection webSocket = socket;
        socket = null;
        if (webSocket != null) {
            // The finally block evicts the pool and shuts the dispatcher executor even if cancel
            // throws.
            try {
                webSocket.cancel();
            } finally {
                client.pool.evictAll();
                ((ThreadPoolExecutor) client.dispatcher.executor()).shutdown();
            }
        } else {
            client.pool.evictAll();
            ((ThreadPoolExecutor) client.dispatcher.executor()).shutdown();
        }

        // Posted after the purge so it survives; the message and flag reach the listener on the
        // main thread.
        mainHandler.post(new StreamListenerNotifyTask(this, message, errorAudio));
    }

    public synchronized void finishSession(long timeoutMs) {
        if (closed.get() || finishing) {
            return;
        }
        
        // Set first so audio stops and a repeated finish returns; if the server is already
        // closing, that close path is left to end the session.
        finishing = true;
        if (closing) {
            return;
        }
        
        mainHandler.removeCallbacks(timeoutTask);
        
        try {
            WebSocketConnection webSocket = socket;
            // With no socket, before the session is ready, or when the frame cannot be queued,
            // there is nothing to wait for, so the session closes at once.
            if (webSocket == null || !sessionReady || !webSocket.send(FrameBuffers.newEvent("session.finish").toString())) {
                closeSession();
                return;
            }
            
            // Close anyway if the server does not end the session in time
            mainHandler.postDelayed(new SessionAction(this, 0), timeoutMs);
        } catch (Exception e) {
            closeSession();
        }
    }

    public synchronized void closeSession() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        // Same order as fail, but the socket gets a normal 1000 close before cancel and the
        // listener gets the closed notice instead of an error.
        backlog.close();
        pendingAudio.clearState();
        mainHandler.removeCallbacksAndMessages(null);

        WebSocketConnection webSocket = socket;
        socket = null;
        if (webSocket != null) {
            try {
                webSocket.close(1000, "");
                webSocket.cancel();
            } finally {
                client.pool.evictAll();
                ((ThreadPoolExecutor) client.dispatcher.executor()).shutdown();
            }
        } else {
            client.pool.evictAll();
            ((ThreadPoolExecutor) client.dispatcher.executor()).shutdown();
        }

        mainHandler.post(new TaskRunner2(6, listener));
    }
}
