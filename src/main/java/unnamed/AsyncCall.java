/*
 * Runs one call on a worker thread and sends its outcome to a response callback. run renames the
 * thread after the redacted request URL and enters the call's timeout. It then runs the
 * interceptor chain and hands the response to onUpgradeResponse. Failures before delivery go to
 * the WebSocketConnection held as the callback's delegate, and the dispatcher is told the call
 * finished in every case.
 */
package unnamed;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AsyncCall implements Runnable {

    public final ActiveCall call;
    public final AccountClient responseCallback;
    public volatile AtomicInteger callsPerHost;

    public AsyncCall(ActiveCall call, AccountClient responseCallback) {
        this.call = call;
        this.responseCallback = responseCallback;
        this.callsPerHost = new AtomicInteger(0);
    }

    @Override
    public final void run() {
        String oldName = Thread.currentThread().getName();
        // The outer finally puts the old name back, even if entering the timeout throws.
        Thread.currentThread().setName("OkHttp ".concat(call.originalRequest.url.redact()));
        try {
            call.timeout.enter();
            boolean signalledCallback = false;
            try {
                HttpResponse response = call.getResponseWithInterceptorChain();
                // Set between getting the response and delivering it, so the catch below can tell
                // call failures from callback failures.
                signalledCallback = true;
                responseCallback.onUpgradeResponse(call, response);
            } catch (Throwable t) {
                if (t instanceof IOException) {
                    if (signalledCallback) {
                        // The callback failed after delivery; it is logged, not reported to the sink
                        Logger.getLogger(AsyncCall.class.getName()).log(Level.INFO,
                                "Callback failure for ".concat(ActiveCall.toLoggableString(call)), t);
                    } else {
                        ((WebSocketConnection) responseCallback.delegate).fail((IOException) t, null);
                    }
                } else {
                    // A non-IO throwable cancels the call first; if it was not delivered yet, it
                    // is wrapped in an IOException with the original as cause.
                    call.cancel();
                    if (!signalledCallback) {
                        IOException canceledException = new IOException("canceled due to " + t);
                        canceledException.initCause(t);
                        ((WebSocketConnection) responseCallback.delegate).fail(canceledException, null);
                    }
                    // An InterruptedException is swallowed and the interrupt flag is restored;
                    // anything else is rethrown unchecked.
                    if (!(t instanceof InterruptedException)) {
                        throw sneakyThrow(t);
                    }
                    Thread.currentThread().interrupt();
                }
            } finally {
                // Runs in finally so the dispatcher is told of completion even when sneakyThrow
                // rethrows.
                EglSurfaceSlot eglSurfaceSlot = call.client.dispatcher;
                EglSurfaceSlot.finished(eglSurfaceSlot, null, null, this, 3);
            }
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }

    /**
     * The unchecked cast to T is erased, so any checked Throwable escapes without a throws clause;
     * the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
