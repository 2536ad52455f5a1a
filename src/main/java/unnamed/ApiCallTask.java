package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one membership API call with two arguments, picked by operation: 0 requests a refund of an
 * order, 1 opens a support ticket, 2 previews a refund, 3 adds a message to a ticket. An id that
 * goes into a URL path is checked first.
 */
public final class ApiCallTask implements RequestHandler {
    public final int operation;
    public final String first;
    public final String second;

    public ApiCallTask(int operation, String first, String second) {
        this.operation = operation;
        this.first = first;
        this.second = second;
    }

    @Override
    public final ApiResult handle(MembershipApiClient membershipApiClient) throws JSONException, MembershipException {
        ApiResult apiResult;
        switch (this.operation) {
            case 0: {
                // first is the order id, second the reason code.
                if (first == null || !MembershipApiClient.SAFE_ID_PATTERN.matcher(first).matches()
                        || !MembershipApiClient.isValidReasonCode(second)) {
                    RequestHandler2.throwProtocolError("REFUND_NOT_FOUND");
                }
                apiResult = membershipApiClient.postJson("/api/v1/refunds",
                        new JSONObject().put("order_id", first).put("reason_code", second), true);
                MembershipApiClient.validateRefund((JSONObject) apiResult.body);
                return apiResult;
            }
            case 1:
                // first is the category code, second the text.
                apiResult = membershipApiClient.postJson("/api/v1/tickets",
                        new JSONObject().put("category", first).put("text", second), true);
                MembershipApiClient.validateTicket((JSONObject) apiResult.body);
                return apiResult;
            case 2: {
                if (first == null || !MembershipApiClient.SAFE_ID_PATTERN.matcher(first).matches()
                        || !MembershipApiClient.isValidReasonCode(second)) {
                    RequestHandler2.throwProtocolError("REFUND_NOT_FOUND");
                }
                apiResult = membershipApiClient.postJson("/api/v1/refunds/preview",
                        new JSONObject().put("order_id", first).put("reason_code", second), true);
                MembershipApiClient.validateRefundReview(first, second, (JSONObject) apiResult.body);
                return apiResult;
            }
            default:
                // first is the ticket id, second the text.
                if (first == null || !MembershipApiClient.SAFE_ID_PATTERN.matcher(first).matches()) {
                    RequestHandler2.throwProtocolError("TICKET_NOT_FOUND");
                }
                apiResult = membershipApiClient.postJson(AppUtil.concatThreeStrings("/api/v1/tickets/", first, "/messages"),
                        new JSONObject().put("text", second), true);
                MembershipApiClient.validateTicket((JSONObject) apiResult.body);
                return apiResult;
        }
    }
}
