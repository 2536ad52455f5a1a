/*
 * Maps a numeric action code to one account operation on a SessionService and runs it when accept
 * receives the result callback. Codes 0 and 1 submit a RequestHandler2 built from a fixed number.
 * Code 2 resumes a stored hosted request, code 3 restores the hosted session, and every other code
 * restores hosted state. The service and code are fixed at construction and never change.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.util.function.Consumer;

/**
 * Runs one account request picked by the action code. The accepted object is always cast to
 * ServiceResultCallback, so any other type throws ClassCastException.
 */
public final class ActionConsumer implements Consumer {
    /**
     * Selects the branch in accept: 0 to 3 have their own cases, and any other value, negatives
     * included, falls to the default.
     */
    public final int action;
    public final SessionService service;
    
    /**
     * The parameter order is service then action, the reverse of the field order.
     */
    public ActionConsumer(final SessionService service, final int action) {
        this.action = action;
        this.service = service;
    }
    
    @Override
    public final void accept(final Object o) {
        final SessionService sessionService = this.service;
        final ServiceResultCallback callback = (ServiceResultCallback)o;
        switch (this.action) {
            case 0: {
                sessionService.submitAccountAction(callback, new RequestHandler2(18));
                return;
            }
            case 1: {
                sessionService.submitAccountAction(callback, new RequestHandler2(19));
                return;
            }
            case 2: {
                // Code 2 refuses to start while the status shows translating or streaming is
                // active. It reports failure through notifyResult with a null payload and submits
                // nothing.
                final SessionState status = sessionService.status;
                if (status.translating || status.streaming) {
                    sessionService.notifyResult(callback, false, "请先停止本机同传与直播", null);
                    return;
                }
                try {
                    // Reads the stored "hostedstate" entry for the current account's "account_id",
                    // takes its "intent" object and rebuilds a HostedQuote from it. The caller's
                    // callback is wrapped in a HostedResultHandler rather than passed on directly.
                    sessionService.submitAccountAction(new HostedResultHandler(sessionService, callback, 0), new SessionApiAdapter(HostedQuote.fromPendingRequest(sessionService.store.loadKnowledge(sessionService.account.getString("account_id"), "hostedstate").getJSONObject("intent"))));
                }
                catch (final Exception ex) {
                    // Any exception while loading or parsing the stored request, such as a missing
                    // "account_id" or "intent" key, ends in a failure result instead of escaping
                    // from accept.
                    sessionService.notifyResult(callback, false, "原请求无法恢复，请保留记录并联系管理员核对", null);
                }
                return;
            }
            case 3: {
                sessionService.restoreHostedSession(callback);
                return;
            }
            default: {
                // The default branch covers code 4, which BillingPanel.showSettlement passes, as
                // well as any other unmatched code.
                sessionService.restoreHostedState(callback);
                return;
            }
        }
    }
}
