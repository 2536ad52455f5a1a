/*
 * Carries the context of one service request and finishes it when the result arrives, choosing the
 * branch by mode. The untyped payload, extra and callback fields are cast to whatever the chosen
 * branch needs. Mode 0 completes enabling auto-reply for a room. Every other mode applies a
 * price-quote result to the session status. Both branches compare the stored session id and room
 * with the service's current values, so a late response for an old session has no effect.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class ServiceCallback implements ServiceResultCallback {
    public final int mode;
    public final ServiceResultCallback callback;
    public final Object extra;
    public final Serializable payload;
    public final String roomId;
    public final long sessionId;
    public final SessionService service;

    public ServiceCallback(SessionService service, long sessionId, String roomId, Serializable payload, Object extra, ServiceResultCallback callback, int mode) {
        this.mode = mode;
        this.service = service;
        this.sessionId = sessionId;
        this.roomId = roomId;
        this.payload = payload;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final void onResult(String message, JSONObject result, boolean success) {
        int mode = this.mode;
        switch (mode) {
            case 0:
                SessionService sessionService = this.service;
                long sessionId = this.sessionId;
                String roomId = this.roomId;
                String replyKey = (String) this.payload;
                LinkedHashMap extra2 = (LinkedHashMap) this.extra;
                SendResultCallback callback2 = (SendResultCallback) this.callback;
                HttpClient clientConfig = SessionService.HTTP_CLIENT;
                try {
                    synchronized (sessionService.autoReplyEngine) {
                        // Every check runs while holding the engine lock, before the engine is
                        // changed. Any failed check raises the same IllegalArgumentException.
                        // Failures include a stale generation, a changed account key, a result
                        // missing either flag, no chat client, a connection state other than 3, or
                        // a chat room different from replyKey.
                        if (sessionId != sessionService.autoReplyGeneration.get() || !roomId.equals(sessionService.accountKey()) || !success || result == null || !result.optBoolean("quotaAvailable") || !result.optBoolean("sendingTier") || sessionService.chatClient == null || sessionService.chatClient.getConnectionState() != 3 || !replyKey.equals(sessionService.chatClient.getRoomId())) {
                            throw new IllegalArgumentException("启用已取消，或发送套餐、额度、房间未就绪");
                        }
                        sessionService.autoReplyEngine.setFixedAnswers(roomId, replyKey, extra2);
                        sessionService.autoReplyRoomId = replyKey;
                    }
                    // The success notice and status publish happen after the lock is released.
                    // Execution reaches them only when the checks and both updates above succeed.
                    sessionService.notifyResult(callback2, true, "本场自动回复已启用", new JSONObject().put("enabled", true));
                    sessionService.publishStatus();
                    return;
                } catch (Exception e) {
                    // Any exception thrown inside the try, including the rejection above, is
                    // reported to the caller as a failure built from that exception.
                    sessionService.notifyResult(callback2, false, SessionService.errorMessage(e), null);
                    return;
                }
            default:
                SessionService sessionService2 = this.service;
                long sessionId2 = this.sessionId;
                String roomId2 = this.roomId;
                String[] errorCodes = (String[]) this.payload;
                JSONObject request = (JSONObject) this.extra;
                PriceQuoteCallback priceQuoteCallback = (PriceQuoteCallback) this.callback;
                String emptyMessage = "";
                SessionState sessionState = sessionService2.status;
                // If the session or room is no longer current, the result is dropped and the
                // callback is never called.
                if (sessionService2.isCurrentSession(sessionId2, roomId2)) {
                    sessionState.state = success ? "IDLE" : "ERROR";
                    sessionState.message = success ? "已准备好，请确认本场金额" : TranslationRouteUtils.errorMessageFor(errorCodes[0]);
                    sessionService2.trialQuoteId = success ? result.optString("id") : "";
                    // Trial is armed only on success when the request's mode is "trial". A request
                    // with no mode field counts as trial, and any other mode value leaves trial
                    // disarmed.
                    sessionService2.trialArmed = success && "trial".equals(request.optString("mode", "trial"));
                    sessionService2.publishStatus();
                    // On success, the callback gets an empty message and the server result. On
                    // failure, it gets the status message and a failure JSON built from the first
                    // error code.
                    priceQuoteCallback.onResult(!success ? sessionState.message : emptyMessage, !success ? TranslationRouteUtils.failureJson(errorCodes[0]) : result, success);
                    return;
                }
                return;
        }
    }
}
