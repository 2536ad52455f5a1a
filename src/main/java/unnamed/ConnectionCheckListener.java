/*
 * Runs a one-shot connectivity check over a web socket. On open it sends a prepared request, then
 * waits for either an error event or a session update that validates for the expected model. Every
 * outcome goes to TranslationRouteUtils.shutdownOnce along with the shared cancelled flag, a pass
 * or fail flag and a user message. These outcomes are success, a rejection, an unparsable reply, a
 * failed send or a transport failure.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ConnectionCheckListener extends Preconditions {
    public final AtomicBoolean cancelled;
    public final SessionRequest callback;
    public final Handler handler;
    public final String initialMessage;
    public final HttpClient status;

    @Override
    public final void onMessage(WebSocketConnection socket, String str) {
        AtomicBoolean atomicBoolean = this.cancelled;
        HttpClient plainString = this.status;
        Handler handler2 = this.handler;
        SessionRequest detailsCallback = this.callback;
        // Messages that arrive after the check was cancelled or concluded are ignored.
        if (!atomicBoolean.get()) {
            try {
                JSONObject jSONObject = new JSONObject(str);
                if (FrameBuffers.isErrorEvent(jSONObject)) {
                    TranslationRouteUtils.shutdownOnce(plainString, atomicBoolean, handler2, detailsCallback, false, "千问拒绝了连接，请检查密钥、额度和业务空间权限");
                    return;
                }
                // Only a session update that validates for this model counts as success; any other
                // event type falls through and the listener keeps waiting for the next message.
                if (FrameBuffers.isValidSessionUpdate("qwen3.8-livetranslate-flash-realtime", jSONObject)) {
                    try {
                        // A failed finish send is swallowed because the socket is closed and
                        // success is reported either way.
                        socket.send(FrameBuffers.newEvent("session.finish").toString());
                    } catch (Exception unused) {
                    }
                    socket.close();
                    TranslationRouteUtils.shutdownOnce(plainString, atomicBoolean, handler2, detailsCallback, true, "连接检查通过");
                }
            } catch (Exception unused2) {
                TranslationRouteUtils.shutdownOnce(plainString, atomicBoolean, handler2, detailsCallback, false, "千问返回了无效数据，请核对区域与业务空间");
            }
        }
    }

    public ConnectionCheckListener(AtomicBoolean atomicBoolean, String str, HttpClient plainString, Handler handler2, SessionRequest detailsCallback) {
        this.cancelled = atomicBoolean;
        this.initialMessage = str;
        this.status = plainString;
        this.handler = handler2;
        this.callback = detailsCallback;
    }

    @Override
    public final void onFailure(WebSocketConnection socket, Exception exc, HttpResponse response) {
        // Transport failures report a failure regardless of the exception or response passed in.
        TranslationRouteUtils.shutdownOnce(this.status, this.cancelled, this.handler, this.callback, false, "无法连接千问服务，请检查网络");
    }

    @Override
    public final void onOpen(WebSocketConnection socket) {
        // When cancelled before the socket opened, it closes without sending, so no check request
        // goes out.
        if (this.cancelled.get()) {
            socket.close();
        } else if (!socket.send(this.initialMessage)) {
            TranslationRouteUtils.shutdownOnce(this.status, this.cancelled, this.handler, this.callback, false, "无法发送检查请求");
        }
    }
}
