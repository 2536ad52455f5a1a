package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Reads one page (up to 100) of the account's tail charges in one state from the membership
 * server; with a cursor, the page after that row. The panel's result callback gets the reply.
 */
public final class SettlementRequestTask implements Consumer, RequestHandler {
    public final BillingPanel panel;
    public final String state;
    public final String cursor;
    public final int kind;

    public SettlementRequestTask(BillingPanel panel, String state, String cursor, int kind) {
        this.panel = panel;
        this.state = state;
        this.cursor = cursor;
        this.kind = kind;
    }

    @Override
    public void accept(Object callback) {
        this.panel.service.submitAccountAction((ServiceResultCallback) callback, this);
    }

    @Override
    public ApiResult handle(MembershipApiClient api) throws MembershipException {
        String path = "/api/v1/hosted/tail-charges?limit=100&state=" + URLEncoder.encode(this.state, StandardCharsets.UTF_8);
        if (this.cursor != null && !this.cursor.isEmpty()) {
            path += "&cursor=" + URLEncoder.encode(this.cursor, StandardCharsets.UTF_8);
        }
        return api.send("GET", path, null, "application/json", true);
    }
}
