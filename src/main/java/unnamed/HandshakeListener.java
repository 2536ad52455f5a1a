/*
 * WebSocket listener for a one-off connection check. onOpen sends the prepared payload, and
 * onMessage parses binary frames and ends the check on event 150 (accepted) or 153 (refused). Text
 * frames, parse errors and transport failures end it as errors. Every outcome goes through
 * TranslationRouteUtils.shutdownOnce with the shared cancelled flag, handler and dialog, and true
 * is passed only on the accepted path. The message and open callbacks read cancelled first, so
 * they stay quiet after the check has ended.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HandshakeListener extends Preconditions {
    /**
     * Shared with shutdownOnce; while it reads true, onMessage ignores frames and onOpen closes
     * the socket at once.
     */
    public final AtomicBoolean cancelled;
    public final byte[] payload;
    public final HttpClient logger;
    public final Handler handler;
    public final SessionRequest dialog;
    public final String token;

    public HandshakeListener(AtomicBoolean cancelled, byte[] payload, HttpClient logger, Handler handler, SessionRequest dialog, String token) {
        this.cancelled = cancelled;
        this.payload = payload;
        this.logger = logger;
        this.handler = handler;
        this.dialog = dialog;
        this.token = token;
    }

    @Override
    public final void onFailure(WebSocketConnection webSocketConnection, Exception exception, HttpResponse httpResponse) {
        // Unlike the other callbacks, this one does not read cancelled itself before reporting.
        TranslationRouteUtils.shutdownOnce(this.logger, this.cancelled, this.handler, this.dialog, false, "无法连接豆包服务，请检查网络");
    }

    @Override
    public final void onMessage(WebSocketConnection conn, ByteString bytes) {
        SessionRequest dialog = this.dialog;
        Handler handler = this.handler;
        HttpClient logger = this.logger;
        AtomicBoolean atomicBoolean = this.cancelled;
        if (!atomicBoolean.get()) {
            try {
                // Any exception from parsing or building the event falls to the catch below and is
                // reported as unparseable data.
                ProtoFrame frame = ResultHelper.parseFrame(bytes.toByteArray());
                ServerEvent serverEvent = new ServerEvent(frame.code, (int) frame.innerValue, frame.innerText, frame.message,
                        frame.startTime, frame.endTime, frame.data);
                // Events other than 150 and 153 report nothing, so the check stays open for the
                // next frame.
                int event = serverEvent.event;
                // 153: the server refused the connection
                if (153 == event) {
                    // The server text is trimmed, stripped of ASCII control characters and capped
                    // at 120 characters. If nothing is left, the message shows the numeric status
                    // code instead.
                    String stripControlChars = serverEvent.message.trim().replaceAll("[\\x00-\\x1f\\x7f]", "");
                    if (stripControlChars.length() > 120) {
                        stripControlChars = stripControlChars.substring(0, 120);
                    }
                    TranslationRouteUtils.shutdownOnce(logger, atomicBoolean, handler, dialog, false,
                            stripControlChars.isEmpty()
                            ? "豆包拒绝了连接（状态码 " + serverEvent.statusCode + "）"
                            : "豆包拒绝了连接：".concat(stripControlChars));
                    return;
                }
                // 150: the connection was accepted; send the closing request and report success
                if (150 == event) {
                    try {
                        // The request nests the token as string field 6 inside bytes field 1,
                        // followed by varint field 2 with value 102, and goes out as frame type 2.
                        // A failure to build or send it is swallowed, so the socket still closes
                        // and success is still reported.
                        byte[] request = ResultHelper.concatBytes(ResultHelper.encodeBytesField(1, ResultHelper.concatBytes(new byte[][]{ResultHelper.encodeStringField(6, token)})), ResultHelper.encodeVarintField(2, 102L));
                        conn.send(2, new ByteString(request));
                    } catch (Exception ignored) {}
                    conn.close();
                    TranslationRouteUtils.shutdownOnce(logger, atomicBoolean, handler, dialog, true, "连接检查通过");
                }
            } catch (Exception e) {
                TranslationRouteUtils.shutdownOnce(logger, atomicBoolean, handler, dialog, false, "豆包返回了无法解析的数据");
            }
        }
    }

    @Override
    public final void onMessage(WebSocketConnection webSocketConnection, String str) {
        AtomicBoolean atomicBoolean = this.cancelled;
        if (atomicBoolean.get()) {
            return;
        }
        // Text frames are never expected here, so any one ends the check as unparseable data.
        TranslationRouteUtils.shutdownOnce(this.logger, atomicBoolean, this.handler, this.dialog, false, "豆包返回了无法解析的数据");
    }

    @Override
    public final void onOpen(WebSocketConnection conn) {
        AtomicBoolean atomicBoolean = this.cancelled;
        if (atomicBoolean.get()) {
            conn.close();
            return;
        }
        // A false return from send ends the check with a send failure; on success, the reply
        // arrives through onMessage.
        if (!conn.send(2, new ByteString(this.payload))) {
            TranslationRouteUtils.shutdownOnce(this.logger, atomicBoolean, this.handler, this.dialog, false, "无法发送检查请求");
        }
    }
}
