/*
 * Runs one membership API call chosen by an operation code, using `argument` as the target id.
 * Code 0 closes a ticket, 1 stops a hosted session, 2 withdraws a refund, 3 refreshes an order and
 * 4 reads a hosted session; any other code reads a ticket. Every path except 1 first checks the
 * id's format, and on a mismatch it raises a protocol error naming the missing resource instead of
 * sending a request. After each request, the JSON body is validated by the matching
 * `MembershipApiClient` check before the result is returned.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class ApiOperationTask implements RequestHandler {
    public final String argument;
    public final int operation;

    public ApiOperationTask(int operation, String argument) {
        this.operation = operation;
        this.argument = argument;
    }

    @Override
    public final ApiResult handle(MembershipApiClient membershipApiClient) throws MembershipException {
        ApiResult apiResult = null;
        switch (this.operation) {
            case 0:
                HttpClient httpClient0 = SessionService.HTTP_CLIENT;
                String closeTicketId = this.argument;
                // A null id or one that fails `SAFE_ID_PATTERN` never reaches the URL; both give
                // `TICKET_NOT_FOUND`.
                if (closeTicketId != null && MembershipApiClient.SAFE_ID_PATTERN.matcher(closeTicketId).matches()) {
                    // The close call posts an empty JSON object; the final flag matches the other
                    // calls.
                    apiResult = membershipApiClient.postJson(AppUtil.concatThreeStrings("/api/v1/tickets/", closeTicketId, "/close"), new JSONObject(), true);
                    MembershipApiClient.validateTicket((JSONObject) apiResult.body);
                } else {
                    RequestHandler2.throwProtocolError("TICKET_NOT_FOUND");
                }
                return apiResult;
            // `default` sits in the middle of the switch but still only catches codes outside 0 to
            // 4, so an unknown code reads a ticket.
            default:
                HttpClient httpClient = SessionService.HTTP_CLIENT;
                String ticketId = this.argument;
                if (ticketId != null && MembershipApiClient.SAFE_ID_PATTERN.matcher(ticketId).matches()) {
                    apiResult = membershipApiClient.send("GET", "/api/v1/tickets/".concat(ticketId), null, "application/json", true);
                    JSONObject ticket = (JSONObject) apiResult.body;
                    MembershipApiClient.validateTicket(ticket);
                    // Beyond the shape check, the reply must echo the requested id and carry both
                    // `messages` and `attachments`. For example, a body for a different ticket id
                    // is rejected as an invalid response.
                    if (!ticketId.equals(ticket.optString("id")) || !ticket.has("messages") || !ticket.has("attachments")) {
                        throw MembershipApiClient.invalidResponse();
                    }
                } else {
                    RequestHandler2.throwProtocolError("TICKET_NOT_FOUND");
                }
                return apiResult;
            case 1:
                HttpClient httpClient2 = SessionService.HTTP_CLIENT;
                String sessionId = this.argument;
                // No format check here; the session id goes straight to `stopHostedSession`,
                // including when it is null.
                return membershipApiClient.stopHostedSession(sessionId != null ? sessionId : null);
            case 2:
                HttpClient httpClient3 = SessionService.HTTP_CLIENT;
                String refundId = this.argument;
                if (refundId != null && MembershipApiClient.SAFE_ID_PATTERN.matcher(refundId).matches()) {
                    apiResult = membershipApiClient.postJson(AppUtil.concatThreeStrings("/api/v1/refunds/", refundId, "/withdraw"), new JSONObject(), true);
                    MembershipApiClient.validateRefund((JSONObject) apiResult.body);
                } else {
                    RequestHandler2.throwProtocolError("REFUND_NOT_FOUND");
                }
                return apiResult;
            case 3:
                HttpClient httpClient4 = SessionService.HTTP_CLIENT;
                String orderId = this.argument;
                // Refund and order ids use the same `SAFE_ID_PATTERN` guard as tickets, each with
                // its own not-found code.
                if (orderId != null && MembershipApiClient.SAFE_ID_PATTERN.matcher(orderId).matches()) {
                    apiResult = membershipApiClient.postJson(AppUtil.concatThreeStrings("/api/v1/orders/", orderId, "/refresh"), new JSONObject(), true);
                    JSONObject order = (JSONObject) apiResult.body;
                    MembershipApiClient.validateOrder(order);
                    // The refreshed order must carry the same id that was requested.
                    if (!orderId.equals(order.optString("id"))) {
                        throw MembershipApiClient.invalidResponse();
                    }
                } else {
                    RequestHandler2.throwProtocolError("ORDER_NOT_FOUND");
                }
                return apiResult;
            case 4:
                HttpClient httpClient5 = SessionService.HTTP_CLIENT;
                String hostedSessionId = this.argument;
                // Hosted sessions need a UUID rather than a `SAFE_ID_PATTERN` match, and a bad id
                // is reported as `INVALID_REQUEST` rather than not-found.
                if (MembershipApiClient.isUuid(hostedSessionId)) {
                    apiResult = membershipApiClient.send("GET", "/api/v1/hosted/sessions/".concat(hostedSessionId), null, "application/json", true);
                    MembershipApiClient.validateHostedSession((JSONObject) apiResult.body);
                } else {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                }
                return apiResult;
        }
    }
}
