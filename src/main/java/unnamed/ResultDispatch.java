/*
 * Hands a stored outcome (ok flag, message and extra JSON) to a ServiceResultCallback. It does
 * nothing if the callback is null or the service was destroyed before this runs.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

/**
 * Delivers a result to its callback on the main thread; skipped once the service is destroyed.
 */
public final class ResultDispatch implements Runnable {
    public final SessionService service;
    public final ServiceResultCallback callback;
    public final boolean ok;
    public final String message;
    public final JSONObject extra;

    public ResultDispatch(SessionService service, ServiceResultCallback callback, boolean ok, String message, JSONObject extra) {
        this.service = service;
        this.callback = callback;
        this.ok = ok;
        this.message = message;
        this.extra = extra;
    }

    @Override
    public final void run() {
        if (!this.service.destroyed && this.callback != null) {
            // The arguments go in a different order than the constructor takes them: message,
            // extra, then ok.
            this.callback.onResult(this.message, this.extra, this.ok);
        }
    }
}
