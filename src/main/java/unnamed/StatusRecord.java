/*
 * Holds one of three records, picked by the constructor and told apart by kind. Kind 2 is an HTTP
 * status line, kind 0 a code with an audio analyzer and a frame target, and kind 1 a rotation
 * watcher over a context with code -1. Only the status line has its own text form, such as
 * "HTTP/1.1 200 OK".
 */
package unnamed;

import android.content.Context;

public final class StatusRecord {
    public final int kind;
    public int code;
    public final Object primary;
    public final Object secondary;

    public StatusRecord(HttpProtocol protocol, int code, String message) {
        this.kind = 2;
        this.primary = protocol;
        this.code = code;
        this.secondary = message;
    }

    public StatusRecord(int code, AudioLevelAnalyzer analyzer, FrameFeatures target) {
        kind = 0;
        this.code = code;
        this.primary = analyzer;
        this.secondary = target;
    }

    public StatusRecord(Context context, RequestHandler2 audioRoutingCallback) {
        this.kind = 1;
        this.code = -1;
        this.secondary = context;
        // The record is passed to the watcher while it is still being built, after kind, code and
        // context are set.
        this.primary = new RotationWatcher(this, context, context, audioRoutingCallback);
    }

    @Override
    public String toString() {
        switch (kind) {
        default: return super.toString();
        case 2: {
        StringBuilder result = new StringBuilder();
        // Any protocol other than HTTP/1.0, null included, prints as HTTP/1.1.
        if ((HttpProtocol) primary == HttpProtocol.HTTP_1_0) {
            result.append("HTTP/1.0");
        } else {
            result.append("HTTP/1.1");
        }
        result.append(' ').append(code).append(' ').append((String) secondary);
        return result.toString();
        }
        }
    }
}
