/*
 * Posts the outcome of a hosted session start back onto `SessionService`. It acts only if the
 * session named by `epoch` and `sessionKey` is still current. A failed start first clears the
 * hosted intent for the quote's request. If the service epoch still equals `expectedEpoch`, the
 * session is stopped and the callback gets a failure with a message and JSON.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class StartResultTask implements Runnable {
    public final ServiceResultCallback callback;
    public final Exception error;
    public final long epoch;
    public final long expectedEpoch;
    public final boolean failed;
    public final SessionService service;
    public final String sessionKey;
    public final HostedQuote quote;

    public StartResultTask(SessionService service, long epoch, String sessionKey, boolean failed, HostedQuote quote, long expectedEpoch, Exception error, ServiceResultCallback callback) {
        this.service = service;
        this.epoch = epoch;
        this.sessionKey = sessionKey;
        this.failed = failed;
        this.quote = quote;
        this.expectedEpoch = expectedEpoch;
        this.error = error;
        this.callback = callback;
    }

    @Override
    public final void run() {
        SessionService service = this.service;
        long epoch = this.epoch;
        String sessionKey = this.sessionKey;
        HttpClient httpClient = SessionService.HTTP_CLIENT;
        // A start result that arrives after the session changed is dropped entirely.
        if (service.isCurrentSession(epoch, sessionKey)) {
            if (this.failed) {
                service.clearHostedIntent(this.quote.requestId);
            }
            // Checked separately from the session test, so a failed start can clear its intent
            // even when the stop and notify are skipped.
            if (service.sessionEpoch == this.expectedEpoch) {
                service.stopSession("托管开始未完成；保留原请求，需恢复核对后再开新场");
                // For a failed start, the error code comes from a `MembershipException`, or is
                // empty for any other exception. A start that did not fail but reached here is
                // reported as `START_REQUEST_CONFLICT`, meaning the result is unconfirmed.
                service.notifyResult(this.callback, false, this.failed ? TranslationRouteUtils.errorMessageFor(this.error instanceof MembershipException ? ((MembershipException) this.error).code : "") : "开始结果未确认，请到本场状态恢复核对", TranslationRouteUtils.failureJson(this.failed ? this.error instanceof MembershipException ? ((MembershipException) this.error).code : "" : "START_REQUEST_CONFLICT"));
            }
        }
    }
}
