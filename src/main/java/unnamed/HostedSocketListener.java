/*
 * Handles WebSocket events for two kinds of connection, and every callback switches on kind. For
 * the hosted translation connection, most events first check under the session's lock that this
 * channel and socket are still active. On open it sends a one-time auth message, text frames must
 * hold a single JSON object within a size cap, and a binary frame or a protocol error shuts the
 * session down. For the reconnecting session, most events check under its lock that the socket is
 * still current, then manage the heartbeat check, the retry counter and the reconnect scheduling.
 * After a message, close or failure, the chat state listener is notified outside the lock.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * With kind 0, owner is a HostedTranslationSession and state is its TranslationChannel. With
 * any other kind, state is an AccountClient wrapping a ReconnectingSession, and owner is a
 * TtsRequestSender.
 */
public final class HostedSocketListener extends Preconditions {

    public final int kind;
    public final Object owner;

    public final Object state;

    public HostedSocketListener(int kind, Object owner, Object state) {
        this.kind = kind;
        this.owner = owner;
        this.state = state;
    }

    @Override
    public final void onOpen(WebSocketConnection socket) {
        switch (kind) {
        case 0: {
            HostedTranslationSession session = (HostedTranslationSession) this.owner;
            synchronized (session) {
                // A socket for a channel that is no longer active is cancelled instead of being
                // authenticated.
                if (!session.isActive((TranslationChannel) this.state, socket)) {
                    socket.cancel();
                    return;
                }
                try {
                    String auth = new JSONObject()
                        .put("type", "hosted.auth")
                        .put("ticket", ((TranslationChannel) this.state).ticket)
                        .toString();
                    TranslationChannel connection = (TranslationChannel) this.state;
                    // The ticket is blanked right after it is copied into the auth text, so it is
                    // used for this one auth message only.
                    connection.ticket = "";
                    session.sendMessage(connection, auth);
                } catch (JSONException ignored) {
                    // A failure while building the JSON counts as a protocol fault and shuts the
                    // session down.
                    session.shutdown("HOSTED_PROTOCOL_INVALID", true);
                }
            }
        }
        break;
        default: {
            final AccountClient client = (AccountClient) this.state;
            final ReconnectingSession tiktok = (ReconnectingSession) client.owner;
            synchronized (tiktok) {
                // Only the socket the session currently holds may touch its heartbeat, so events
                // from an older socket do nothing here.
                if (ReconnectingSession.isCurrentSocket((ReconnectingSession) client.owner, client.delegate)) {
                    ((ReconnectingSession) client.owner).lastPingTime = System.currentTimeMillis();
                    SessionApiAdapter heartbeat = ((ReconnectingSession) client.owner).heartbeatTask;
                    // Any pending heartbeat check is cancelled without interrupting it, so only
                    // one check stays scheduled.
                    if (heartbeat != null) {
                        ((ScheduledFuture<?>) heartbeat.target).cancel(false);
                    }
                    ReconnectingSession live = (ReconnectingSession) client.owner;
                    // heartbeat check 15 s after the socket opened
                    ScheduledFuture<?> future = ((ScheduledExecutorService) live.services.delegate)
                        .schedule(new DispatchTask(21, client, client.delegate), 15000L, TimeUnit.MILLISECONDS);
                    // The future is stored so that the next open can cancel it.
                    live.heartbeatTask = new SessionApiAdapter(future);
                }
            }
        }
        break;
        }
    }

    @Override
    public final void onMessage(WebSocketConnection socket, String text) {
        switch (kind) {
        case 0: {
            HostedTranslationSession session = (HostedTranslationSession) this.owner;
            synchronized (session) {
                TranslationChannel connection = (TranslationChannel) this.state;
                // Messages for an inactive socket, or for a channel already marked closed, are
                // dropped quietly.
                if (!session.isActive(connection, socket) || connection.closed) return;
                try {
                    // frames larger than 2 MiB are rejected
                    if (text.getBytes(StandardCharsets.UTF_8).length > 2097152) {
                        throw new IllegalArgumentException();
                    }
                    JSONTokener tokener = new JSONTokener(text);
                    Object parsed = tokener.nextValue();
                    // Anything but one JSON object is rejected, including trailing text after it,
                    // because nextClean returns 0 only at the end of input.
                    if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) {
                        throw new IllegalArgumentException();
                    }
                    HostedTranslationSession.handleMessage(session, connection, (JSONObject) parsed);
                } catch (Exception ignored) {
                    session.shutdown("HOSTED_PROTOCOL_INVALID", true);
                }
            }
        }
        break;
        default: {
            final AccountClient client = (AccountClient) this.state;
            synchronized ((ReconnectingSession) client.owner) {
                // Because of short-circuit evaluation, checkOfflineTimeout runs only for the
                // current socket, and the message is handled only when that check returns false.
                if (ReconnectingSession.isCurrentSocket((ReconnectingSession) client.owner, client.delegate)
                    && !((ReconnectingSession) client.owner).checkOfflineTimeout())
                    ((ReconnectingSession) client.owner).handleMessage(text);
            }
            // The listener is notified even when the message was ignored.
            SessionService.onChatStateChanged(((TtsRequestSender) this.owner).service);
        }
        }
    }

    @Override
    public void onMessage(WebSocketConnection socket, ByteString bytes) {
        switch (kind) {
        // The hosted protocol is text only, so a binary frame on the active socket shuts the
        // session down.
        case 0: synchronized (this.owner) {
            if (((HostedTranslationSession) this.owner).isActive((TranslationChannel) this.state, socket))
                ((HostedTranslationSession) this.owner).shutdown("HOSTED_PROTOCOL_INVALID", true);
        }
        break;
        // Binary frames are ignored for the reconnecting session.
        default:
        }
    }

    @Override
    public void onClosing(WebSocketConnection socket, int code, String reason) {
        switch (kind) {
        case 0: synchronized (this.owner) {
            if (((HostedTranslationSession) this.owner).isActive((TranslationChannel) this.state, socket)) {
                // The server's close code is echoed back to finish the close handshake; an
                // inactive socket gets no reply.
                socket.close(code, "");
            }
        }
        break;
        default:
            // The server's close is answered, so the socket closes and onClosed runs the room and
            // reconnect handling.
            socket.close(1000, null);
        }
    }

    @Override
    public final void onClosed(WebSocketConnection webSocket, int code, String reason) {
        switch (kind) {
        // The active-socket check and the cleanup for the hosted channel are left to handleClosed,
        // which receives the channel and the socket.
        case 0: HostedTranslationSession.handleClosed(
                (HostedTranslationSession) this.owner, (TranslationChannel) this.state, webSocket);
        break;
        default: {
            final AccountClient client = (AccountClient) this.state;
            final ReconnectingSession tiktok = (ReconnectingSession) client.owner;
            synchronized (tiktok) {
                // For the current socket, the token is dropped and the retry counter is reset when
                // lastPingTime is set and at least 60000 ms old; e.g. a socket opened 90000 ms ago
                // resets the counter and one opened 30000 ms ago does not. lastPingTime is then
                // zeroed.
                if (ReconnectingSession.isCurrentSocket((ReconnectingSession) client.owner, client.delegate)) {
                    ((ReconnectingSession) client.owner).socketToken = null;
                    // a connection that lasted at least a minute resets the retry counter
                    if (((ReconnectingSession) client.owner).lastPingTime != 0L
                        && System.currentTimeMillis() - ((ReconnectingSession) client.owner).lastPingTime >= 60000L) {
                        ((ReconnectingSession) client.owner).retryAttempt = 0;
                    }
                    ((ReconnectingSession) client.owner).lastPingTime = 0L;
                    // Room and reconnect handling runs only while the session is started.
                    if (((ReconnectingSession) client.owner).started) {
                        // Close code 4005 with a known room copies the room id into lastRoomId
                        // before clearRoom wipes the room.
                        if (code == 4005 && !((ReconnectingSession) client.owner).roomId.isEmpty()) {
                            ((ReconnectingSession) client.owner).lastRoomId = ((ReconnectingSession) client.owner).roomId;
                        }
                        ((ReconnectingSession) client.owner).clearRoom();
                        // Codes 1008, 4401 and 4403 move the session to state 6 with a fixed
                        // message and schedule no reconnect. Codes 4404 and 4005 call
                        // scheduleReconnect with true, and every other code calls it with false.
                        if (code == 1008 || code == 4401 || code == 4403) {
                            ((ReconnectingSession) client.owner).setConnectionState(
                                6, "\u516c\u5c4f\u8fde\u63a5\u9274\u6743\u5931\u8d25\uff0c\u8bf7\u66f4\u65b0\u63a5\u53e3\u5bc6\u94a5\u6216\u767b\u5f55\u51ed\u8bc1");
                        } else ((ReconnectingSession) client.owner).scheduleReconnect(code == 4404 || code == 4005);
                    }
                }
            }
            SessionService.onChatStateChanged(((TtsRequestSender) this.owner).service);
        }
        }
    }

    @Override
    public final void onFailure(WebSocketConnection webSocket, Exception t, HttpResponse response) {
        switch (kind) {
        case 0: HostedTranslationSession.handleClosed(
                (HostedTranslationSession) this.owner, (TranslationChannel) this.state, webSocket);
        break;
        default: {
            final AccountClient client = (AccountClient) this.state;
            final ReconnectingSession tiktok = (ReconnectingSession) client.owner;
            synchronized (tiktok) {
                // A failure of the current socket drops the token and the room and calls
                // scheduleReconnect with false, without the retry-counter reset or the room
                // carry-over that onClosed does.
                if (ReconnectingSession.isCurrentSocket((ReconnectingSession) client.owner, client.delegate)) {
                    ((ReconnectingSession) client.owner).socketToken = null;
                    ((ReconnectingSession) client.owner).clearRoom();
                    ((ReconnectingSession) client.owner).scheduleReconnect(false);
                }
            }
            SessionService.onChatStateChanged(((TtsRequestSender) this.owner).service);
        }
        }
    }
}
