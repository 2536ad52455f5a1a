/*
 * Streams microphone PCM over a WebSocket to a remote speech-translation service and turns the
 * binary frames it returns into TranslationListener callbacks. The constructor checks credentials,
 * language support and the resource id, builds the start frame, arms a 12-second connect timeout,
 * and opens the socket. onOpen sends the start frame. onMessage parses each frame and passes it to
 * handleServerEvent, which drives SessionState through readiness, sentence boundaries and audio.
 * sendAudio forwards chunks only after the server reports ready, and finish asks the server to end
 * and waits briefly for the last results. Every ending runs through finishSession or failSession,
 * whose flags give the listener one terminal callback and run teardown once.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VolcTranslateSession extends Preconditions implements AudioSink {
    public final TranslationListener listener;
    public final HttpClient client;
    /**
     * Built once in the constructor and sent only from onOpen.
     */
    public final byte[] startFrame;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final SessionState sessionState;
    /**
     * Kind 0 is the connect timeout. It is posted for 12 s and removed once event 150 arrives, by
     * finish, or by releaseResources.
     */
    public final ConnectionTimeoutTask timeoutTask = new ConnectionTimeoutTask(this, 0);
    /**
     * The current connection. Callbacks from any other connection are ignored, and
     * releaseResources sets it to null.
     */
    public volatile WebSocketConnection socket;
    /**
     * Random per session. It is sent as a header and embedded in every request frame.
     */
    public final String connectId = UUID.randomUUID().toString();
    /**
     * Set by finish. After it, disconnects count as a normal end rather than an error.
     */
    public volatile boolean stopping;

    public VolcTranslateSession(String resourceId, String apiKey, String appId, String appKey,
                                String accessKey, String targetLanguage, boolean outputAudio,
                                String[][] glossaryItems, TranslationListener listener) {
        HttpClientConfig config = new HttpClientConfig();
        config.connectTimeout(8L, TimeUnit.SECONDS);
        config.readTimeout(0L, TimeUnit.MILLISECONDS);
        config.followRedirects = false;
        config.followSslRedirects = false;
        config.retryOnConnectionFailure = false;
        config.pingIntervalMillis = HttpUtil.checkDuration("interval", 15L, TimeUnit.SECONDS);
        client = new HttpClient(config);
        String key = apiKey == null ? "" : apiKey;
        String requestAppId = appId == null ? "" : appId;
        String requestAppKey = appKey == null ? "" : appKey;
        String requestAccessKey = accessKey == null ? "" : accessKey;
        boolean hasApiKey = !key.isEmpty();
        // App credentials need an access key plus at least one of appId or appKey. Example: appId
        // with accessKey passes, while appKey alone fails.
        boolean hasAppCredentials = (!requestAppId.isEmpty() || !requestAppKey.isEmpty()) && !requestAccessKey.isEmpty();
        if (!hasApiKey && !hasAppCredentials) {
            // fail() always throws
            Checks.fail("请填写豆包 API Key，或应用凭据组合（appId/appKey 与 accessKey）");
            throw null;
        }
        if (!ProviderCatalog.supportsTargetLanguage("volcengine", targetLanguage)) {
            Checks.fail("豆包不支持该目标语言");
            throw null;
        }
        if (outputAudio && !ProviderCatalog.supportsSpeechOutput("volcengine", targetLanguage)) {
            Checks.fail("豆包该语言不支持译音，请选择仅字幕");
            throw null;
        }
        // A null or empty resource id falls back to the default. Ids longer than 256 characters
        // are rejected.
        String resource = resourceId == null || resourceId.isEmpty() ? "volc.service_type.10053" : resourceId;
        if (resource.length() > 256) {
            Checks.fail("豆包资源标识过长");
            throw null;
        }
        this.listener = listener;
        String mode = outputAudio ? "s2s" : "s2t";
        sessionState = new SessionState(
                new PairBuffer(new Reviewer(0), new SessionApiAdapter(listener)),
                outputAudio);
        startFrame = ResultHelper.buildSessionConfig(connectId, mode, targetLanguage, glossaryItems);
        RequestBuilder response = new RequestBuilder();
        response.url("wss://openspeech.bytedance.com/api/v4/ast/v2/translate");
        response.header("X-Api-Resource-Id", resource);
        response.header("X-Api-Connect-Id", connectId);
        // Only non-empty credentials become headers, so unused credential types are not sent at
        // all.
        if (!key.isEmpty()) {
            response.header("X-Api-Key", key);
        }
        if (!requestAppId.isEmpty()) {
            response.header("X-Api-App-Id", requestAppId);
        }
        if (!requestAppKey.isEmpty()) {
            response.header("X-Api-App-Key", requestAppKey);
        }
        if (!requestAccessKey.isEmpty()) {
            response.header("X-Api-Access-Key", requestAccessKey);
        }
        // The timeout is armed before connecting, so a socket that never reaches event 150 is
        // ended after 12 s.
        mainHandler.postDelayed(timeoutTask, 12000L);
        // onOpen is synchronized on this object, so a fast open callback blocks until socket is
        // assigned. Otherwise it would see a mismatch and cancel the new connection.
        synchronized (this) {
            socket = client.newWebSocket(new HttpRequest(response), this);
        }
    }

    /**
     * Static so it only touches the state and listener passed in. Nothing is handled after the
     * session is cancelled. Most text events are ignored until event 150 has marked the session
     * ready.
     */
    public static void handleServerEvent(ServerEvent response, SessionState sessionState, TranslationListener listener) {
        if (sessionState.canceled.get()) {
            return;
        }
        switch (response.event) {
            case 150:
                if (!sessionState.ready) {
                    sessionState.ready = true;
                    listener.onOpen();
                }
                break;
            case 153:
                // The compareAndSet lets only the first terminal event report. Event 152 uses the
                // same guard.
                if (!sessionState.canceled.compareAndSet(false, true)) {
                    break;
                }
                StringBuilder reason = new StringBuilder("豆包会话失败：");
                // Control characters are stripped and the text is capped at 120 characters. An
                // empty message falls back to the status code.
                String message = response.message.trim().replaceAll("[\\x00-\\x1f\\x7f]", "");
                if (message.length() > 120) {
                    message = message.substring(0, 120);
                }
                reason.append(message.isEmpty() ? "状态码 " + response.statusCode : message);
                listener.onError(reason.toString());
                break;
            case 152:
                if (!sessionState.canceled.compareAndSet(false, true)) {
                    break;
                }
                listener.onClose();
                break;
            case 651:
                if (sessionState.ready) {
                    listener.onFlag(response.text, true);
                }
                break;
            case 654: {
                if (!sessionState.ready) {
                    break;
                }
                listener.onFlag(response.text, false);
                emitSentence(sessionState, listener, response.text, false);
                break;
            }
            case 655: {
                if (!sessionState.ready) {
                    break;
                }
                listener.onFlag(response.text, false);
                emitSentence(sessionState, listener, response.text, true);
                // In subtitle-only mode a finished target sentence is emitted directly, keyed by
                // its time span. Example: start 1200 and end 3400 give an id ending in
                // ":1200:3400". A missing or reversed span is reported through retry instead.
                if (!sessionState.speechOutput && !response.text.isEmpty()) {
                    if (response.startMillis >= 0L
                            && response.endMillis > response.startMillis) {
                        listener.onFlaggedMessage("doubao-target:" + response.startMillis
                                + ":" + response.endMillis, response.text, true);
                    } else {
                        listener.retry("missing-target-timing");
                    }
                }
                sessionState.pipeline.addPart(response.startMillis, response.endMillis, false, response.text);
                break;
            }
            case 652: {
                if (!sessionState.ready) {
                    break;
                }
                listener.onFlag(response.text, true);
                // Source text without a valid time span is sent with an empty id.
                String id = response.startMillis >= 0L
                        && response.endMillis > response.startMillis
                        ? "doubao-source:" + response.startMillis + ":" + response.endMillis : "";
                listener.onNamedMessage(id, response.text);
                sessionState.pipeline.addPart(response.startMillis, response.endMillis, true, response.text);
                break;
            }
            case 350: {
                if (!sessionState.ready) {
                    break;
                }
                // A second start while a sentence is open counts as overlap. The boundary is
                // dropped, and audio for it is ignored until a new start arrives.
                if (sessionState.sentenceOpen) {
                    listener.retry("overlapping-sentence-start");
                    sessionState.sentenceOpen = false;
                    sessionState.boundaryId = "";
                    break;
                }
                sessionState.sentenceOpen = true;
                // Example: the third boundary of a session gets an id ending in ":3".
                sessionState.boundaryId = "doubao-boundary:" + (++sessionState.boundaryCount);
                sessionState.boundaryEmitted = false;
                // Exactly one waiting text unit can be tied to the boundary. Its translation field
                // becomes the boundary id, so later updates in emitSentence are resent under that
                // id. Zero or several waiting units are reported and discarded.
                if (sessionState.pending.size() == 1) {
                    SentenceUnit unit = (SentenceUnit) sessionState.pending.removeFirst();
                    unit.translation = sessionState.boundaryId;
                    sessionState.boundaryEmitted = true;
                    listener.onFlaggedMessage(sessionState.boundaryId, unit.text, unit.complete);
                } else {
                    listener.retry(sessionState.pending.isEmpty()
                            ? "missing-translation-text" : "cross-unit-text-update");
                    sessionState.pending.clear();
                }
                break;
            }
            case 351:
                // Closing a sentence removes its boundary from the listener. A close without an
                // open boundary is reported only once the session is ready.
                if (sessionState.sentenceOpen && !sessionState.boundaryId.isEmpty()) {
                    listener.onRemove(sessionState.boundaryId);
                } else if (sessionState.ready) {
                    listener.retry("orphan-sentence-done");
                }
                sessionState.sentenceOpen = false;
                sessionState.boundaryId = "";
                break;
            case 352: {
                // Audio is forwarded only for an open boundary whose text was already emitted.
                // Empty payloads are skipped.
                if (!sessionState.ready || !sessionState.sentenceOpen || !sessionState.boundaryEmitted
                        || response.payload.length == 0) {
                    break;
                }
                // A decode failure throws out to onMessage, which fails the session.
                listener.onBinary2(sessionState.boundaryId, sessionState.decoder.decode(response.payload));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Active only with speech output. The current unit is updated in place until it is complete,
     * and then the next text starts a new unit. Trace: partial "Hel" creates unit A and queues it.
     * Partial "Hello" updates A. Boundary event 350 ties A to an id and emits it. Final "Hello."
     * then re-emits under that id with complete true.
     */
    public static void emitSentence(SessionState state, TranslationListener listener,
                                    String text, boolean complete) {
        if (!state.speechOutput || text.isEmpty()) {
            return;
        }
        SentenceUnit unit = state.currentSentence;
        if (unit == null || unit.complete) {
            unit = new SentenceUnit();
            unit.text = "";
            unit.translation = "";
            state.currentSentence = unit;
            // Up to 20 units may wait for a boundary. Reaching the cap discards all of them and
            // reports it before the new unit is queued.
            if (state.pending.size() >= 20) {
                state.pending.clear();
                listener.retry("sentence-plan-capacity");
            }
            state.pending.add(unit);
        }
        unit.text = text;
        unit.complete = complete;
        if (!unit.translation.isEmpty()) {
            listener.onFlaggedMessage(unit.translation, unit.text, complete);
        }
    }

    @Override
    public final synchronized void onOpen(WebSocketConnection ws) {
        // A stale, cancelled or stopping connection is closed rather than started.
        if (ws != socket || sessionState.canceled.get() || stopping) {
            ws.cancel();
            return;
        }
        if (!ws.send(2, new ByteString(startFrame))) {
            failSession("无法开始豆包连接", true);
        }
    }

    @Override
    public final void onMessage(WebSocketConnection ws, ByteString bytes) {
        if (ws != socket || sessionState.canceled.get()) {
            return;
        }
        try {
            // Frames over 1 MiB are rejected through the catch below, which fails the session as
            // not retryable.
            if (bytes.size() > 1048576) {
                throw new IllegalArgumentException();
            }
            ProtoFrame frame = ResultHelper.parseFrame(bytes.toByteArray());
            ServerEvent response = new ServerEvent(frame.code, (int) frame.innerValue, frame.innerText, frame.message,
                    frame.startTime, frame.endTime, frame.data);
            // The first ready event disarms the connect timeout.
            if (response.event == 150) {
                mainHandler.removeCallbacks(timeoutTask);
            }
            handleServerEvent(response, sessionState, listener);
        } catch (Exception e) {
            failSession("豆包返回了无法解析的数据，已停止同传", false);
        } finally {
            // Events 152 and 153 only set the cancel flag, so resources are released here after
            // handling.
            if (sessionState.canceled.get()) {
                releaseResources();
            }
        }
    }

    @Override
    public final synchronized void onFailure(WebSocketConnection ws, Exception throwable, HttpResponse response) {
        if (ws != socket || sessionState.canceled.get()) {
            return;
        }
        // A failure after finish() is treated as the normal end of the session.
        if (stopping) {
            finishSession();
            return;
        }
        // Whether a retry is offered depends on the exception and, when a response exists, its
        // HTTP code.
        failSession("豆包网络连接中断，请检查网络和连接设置", AudioSink.isRetryable(throwable, response == null ? null : Integer.valueOf(response.code)));
    }

    @Override
    public final void onClosing(WebSocketConnection ws, int code, String reason) {
        if (ws != socket || sessionState.canceled.get()) {
            return;
        }
        if (stopping) {
            finishSession();
            return;
        }
        failSession("豆包连接已关闭", AudioSink.closeReason(code));
    }

    @Override
    public final void onClosed(WebSocketConnection ws, int code, String reason) {
        if (ws != socket || sessionState.canceled.get()) {
            return;
        }
        if (stopping) {
            finishSession();
            return;
        }
        failSession("豆包连接已关闭", AudioSink.closeReason(code));
    }

    @Override
    public final boolean sendAudio(byte[] pcm16kMono16Bit) {
        // Audio before readiness or after stopping is dropped but reported as accepted. A false
        // return always means the session has just failed.
        if (!sessionState.ready || stopping || sessionState.canceled.get()) {
            return true;
        }
        WebSocketConnection current = socket;
        if (current == null) {
            failSession("豆包连接已中断", true);
            return false;
        }
        // Chunks must hold whole 16-bit samples and be at most 6400 bytes. At 16 kHz mono, 32000
        // bytes make one second, so 6400 bytes is 200 ms.
        if ((pcm16kMono16Bit.length & 1) != 0 || pcm16kMono16Bit.length > 6400) {
            failSession("麦克风音频格式无效", false);
            return false;
        }
        long queued;
        synchronized (current) {
            // The queue size is read under the connection's own lock.
            queued = current.queueSize;
        }
        // More than 192000 queued bytes, about 6 s of such audio, ends the session instead of
        // letting latency grow.
        if (queued > 192000L) {
            failSession("网络发送积压，已停止同传，直播画面保持", false);
            return false;
        }
        try {
            // Request frame layout: field 1 wraps the connect id in nested field 6, field 2
            // carries 200, and the audio payload follows.
            byte[] audioRequest = ResultHelper.concatBytes(
                    ResultHelper.encodeBytesField(1,
                            ResultHelper.concatBytes(new byte[][]{ResultHelper.encodeStringField(6, connectId)})),
                    ResultHelper.encodeVarintField(2, 200L),
                    ResultHelper.buildStartPayload(pcm16kMono16Bit));
            if (!current.send(2, new ByteString(audioRequest))) {
                failSession("豆包连接已中断", true);
                return false;
            }
        } catch (Exception e) {
            failSession("音频发送失败", false);
            return false;
        }
        return true;
    }

    @Override
    public final void close() {
        finishSession();
    }

    /** Sends the finish request and lets the last results drain for up to 2.5 s. */
    @Override
    public final void finish() {
        if (sessionState.canceled.get() || stopping) {
            return;
        }
        // stopping is set before anything else, so socket callbacks from here on end the session
        // normally.
        stopping = true;
        mainHandler.removeCallbacks(timeoutTask);
        try {
            WebSocketConnection current = socket;
            // With no socket, or before readiness, there is nothing to drain, so the session ends
            // at once.
            if (current == null || !sessionState.ready) {
                finishSession();
                return;
            }
            // Same layout as the audio request, with 102 in field 2 and no payload.
            byte[] finishRequest = ResultHelper.concatBytes(
                    ResultHelper.encodeBytesField(1,
                            ResultHelper.concatBytes(new byte[][]{ResultHelper.encodeStringField(6, connectId)})),
                    ResultHelper.encodeVarintField(2, 102L));
            if (!current.send(2, new ByteString(finishRequest))) {
                finishSession();
                return;
            }
            mainHandler.postDelayed(new ConnectionTimeoutTask(this, 1), 2500L);
        } catch (Exception e) {
            finishSession();
        }
    }

    /**
     * Idempotent: release always runs, but only the call that wins the cancel flag notifies the
     * listener. failSession follows the same rule with a status message.
     */
    public final void finishSession() {
        boolean notify = sessionState.canceled.compareAndSet(false, true);
        releaseResources();
        if (notify) {
            listener.onClose();
        }
    }

    public final void failSession(String message, boolean retryable) {
        boolean notify = sessionState.canceled.compareAndSet(false, true);
        releaseResources();
        if (notify) {
            listener.onStatus(message, retryable);
        }
    }

    public final void releaseResources() {
        // The released flag makes teardown run once, even when reached from several callbacks.
        if (!sessionState.released.compareAndSet(false, true)) {
            return;
        }
        // Clears both timeout tasks and anything else posted on this handler.
        mainHandler.removeCallbacksAndMessages(null);
        WebSocketConnection current = socket;
        // Cleared before cancelling, so any late callback from the old connection fails the
        // identity check.
        socket = null;
        if (current != null) {
            try {
                // The finally block still empties the pool and shuts down the client's executor if
                // cancel throws.
                current.cancel();
            } finally {
                client.pool.evictAll();
                ((ThreadPoolExecutor) client.dispatcher.executor()).shutdown();
            }
        } else {
            client.pool.evictAll();
            ((ThreadPoolExecutor) client.dispatcher.executor()).shutdown();
        }
    }

    /**
     * Per-connection decoding state: whether the server confirmed the start (ready), the open
     * sentence and its boundary id, the text units waiting for a boundary, and the cancel and
     * release flags that make shutdown run once.
     */
    public static final class SessionState {
        public final PairBuffer pipeline;
        public final boolean speechOutput;
        public final AtomicBoolean canceled = new AtomicBoolean();
        public final AtomicBoolean released = new AtomicBoolean();
        /**
         * Holds SentenceUnit entries waiting for a boundary id, capped at 20 by emitSentence.
         */
        public final ArrayDeque pending = new ArrayDeque();
        public final PcmDecoder decoder = new PcmDecoder();
        public volatile boolean ready;
        public boolean sentenceOpen;
        public boolean boundaryEmitted;
        public String boundaryId = "";
        /**
         * Only ever grows, so each boundary in a session gets a distinct id.
         */
        public int boundaryCount;
        public SentenceUnit currentSentence;

        public SessionState(PairBuffer pipeline, boolean speechOutput) {
            this.pipeline = pipeline;
            this.speechOutput = speechOutput;
        }
    }

    /** The start request asks for raw PCM16, so a payload passes through once it holds whole samples. */
    public static final class PcmDecoder {
        /**
         * Returns a copy, so the caller's buffer is never handed to the listener.
         */
        public final byte[] decode(byte[] payload) {
            if ((payload.length & 1) != 0) {
                throw new IllegalArgumentException("odd PCM16 payload");
            }
            return payload.clone();
        }
    }
}
