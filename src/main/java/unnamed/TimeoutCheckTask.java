/*
 * Runnable that reports a timeout. When run, it calls TranslationRouteUtils.shutdownOnce with the
 * stored client, cancellation flag, handler and callback, along with false and a message that mode
 * selects.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TimeoutCheckTask implements Runnable {
    public final HttpClient target;
    public final AtomicBoolean cancelled;
    public final Handler handler;
    public final SessionRequest callback;
    public final int mode;

    public TimeoutCheckTask(HttpClient logger, AtomicBoolean cancelled, Handler handler, SessionRequest sessionRequest, int mode) {
        this.mode = mode;
        this.target = logger;
        this.cancelled = cancelled;
        this.handler = handler;
        this.callback = sessionRequest;
    }

    @Override
    public final void run() {
        // Mode 0 picks the first message. Every other value, negative ones included, falls to the
        // default branch and its different message, so only 0 is special.
        switch (this.mode) {
            case 0:
                TranslationRouteUtils.shutdownOnce(this.target, this.cancelled, this.handler, this.callback, false, "\u68c0\u67e5\u8d85\u65f6\uff0c\u8bf7\u786e\u8ba4\u7f51\u7edc\u4e0e\u8c46\u5305\u51ed\u636e");
                return;
            default:
                TranslationRouteUtils.shutdownOnce(this.target, this.cancelled, this.handler, this.callback, false, "\u68c0\u67e5\u8d85\u65f6\uff0c\u8bf7\u786e\u8ba4\u7f51\u7edc\u3001\u533a\u57df\u3001\u4e1a\u52a1\u7a7a\u95f4\u548c\u5bc6\u94a5");
                return;
        }
    }
}
