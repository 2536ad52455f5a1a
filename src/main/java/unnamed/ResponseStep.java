package unnamed;

import java.util.concurrent.Callable;

/**
 * Asks the membership server for a quote on the chosen route for a live session; each call
 * fetches a fresh one.
 */
public final class ResponseStep implements Callable<ApiResult> {
    public final MembershipApiClient api;
    public final RouteSelection selection;

    public ResponseStep(MembershipApiClient api, RouteSelection selection) {
        this.api = api;
        this.selection = selection;
    }

    @Override
    public ApiResult call() throws Exception {
        RouteSelection selection = this.selection;
        return this.api.requestHostedQuote(selection.routeId, selection.language, selection.voice, selection.outputMode, selection.budgetMicro, "LIVE");
    }
}
