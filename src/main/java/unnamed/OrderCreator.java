/*
 * Creates a membership payment order after a chain of checks, then cross-checks the server's
 * reply. handle fetches plans first and requires the client's agreement version to equal the
 * server's. It then checks that the session is current and validates the request id, plan and
 * provider locally before posting the order. The returned order must echo the request id, plan and
 * provider, and its QR content is reconciled with the top-level one. Each rejection goes through
 * throwProtocolError with INVALID_REQUEST or SESSION_INVALID.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONException;
import org.json.JSONObject;

public final class OrderCreator implements RequestHandler {
    public final SessionService sessionService;
    public final String agreementVersion;
    public final long userId;
    public final String sessionToken;
    public final String clientRequestId;
    public final String planCode;
    public final String paymentProvider;

    public OrderCreator(SessionService sessionService, String agreementVersion, long userId, String sessionToken, String clientRequestId, String planCode, String paymentProvider) {
        this.sessionService = sessionService;
        this.agreementVersion = agreementVersion;
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.clientRequestId = clientRequestId;
        this.planCode = planCode;
        this.paymentProvider = paymentProvider;
    }

    @Override
    public final ApiResult handle(MembershipApiClient api) throws MembershipException {
        boolean matches = false;
        HttpClient config = SessionService.HTTP_CLIENT;
        SessionService sessionService = this.sessionService;
        sessionService.getClass();
        JSONObject plans = (JSONObject) api.fetchPlans().body;
        String serverVersion = plans.optString("membership_agreement_version", "");
        String version = this.agreementVersion;
        // The agreement the user accepted must be the one the server publishes now, so a stale
        // version is rejected before any session or order work.
        if (!version.equals(serverVersion)) {
            RequestHandler2.throwProtocolError("INVALID_REQUEST");
            return null;
        } else if (!sessionService.isCurrentSession(this.userId, this.sessionToken)) {
            RequestHandler2.throwProtocolError("SESSION_INVALID");
            return null;
        } else {
            String requestId = this.clientRequestId;
            // Request ids must be 8 to 96 characters long, using only letters, digits, underscore
            // and hyphen. A null id leaves matches false and ends in INVALID_REQUEST.
            if (requestId != null && requestId.matches("[A-Za-z0-9_-]{8,96}")) {
                matches = true;
            }
            // Only MONTHLY or ANNUAL plans with WECHAT or ALIPAY providers get through. Anything
            // else falls through to the INVALID_REQUEST at the end.
            if (matches && ("MONTHLY".equals(this.planCode) || "ANNUAL".equals(this.planCode))) {
                String provider = this.paymentProvider;
                if (("WECHAT".equals(provider) || "ALIPAY".equals(provider)) && MembershipApiClient.isValidVersion(version)) {
                    try {
                        // The body repeats the checked request id, plan, provider and version, and
                        // sets agreement_accepted to true.
                        ApiResult result = api.postJson("/api/v1/orders", new JSONObject().put("client_request_id", this.clientRequestId).put("plan_code", this.planCode).put("payment_provider", this.paymentProvider).put("agreement_version", version).put("agreement_accepted", true), true);
                        JSONObject response = (JSONObject) result.body;
                        MembershipApiClient.validateOrderPayload(response);
                        JSONObject order = response.optJSONObject("order");
                        MembershipApiClient.validateMembershipOrder(order);
                        // The echo check rejects a reply whose order belongs to a different
                        // request, plan or provider.
                        if (!this.clientRequestId.equals(order.optString("client_request_id")) || !this.planCode.equals(order.optString("plan_code")) || !this.paymentProvider.equals(order.optString("payment_provider"))) {
                            throw MembershipApiClient.invalidResponse();
                        }
                        Object rawQr = response.opt("qr_content");
                        String topLevelQr = MembershipApiClient.validateQrContent(rawQr, this.paymentProvider);
                        Object rawOrderQr = order.opt("qr_content");
                        String orderQr = MembershipApiClient.validateQrContent(rawOrderQr, this.paymentProvider);
                        // Two present QR values must be equal. When at least one is null the reply
                        // is accepted: only top-level present copies it into the order, and both
                        // null or only the order's present returns as is.
                        if (!(topLevelQr == null || orderQr == null || topLevelQr.equals(orderQr))) {
                            throw MembershipApiClient.invalidResponse();
                        } else if (topLevelQr != null && orderQr == null) {
                            // Copy the top-level QR content into the order when only the response carries it
                            order.put("qr_content", topLevelQr);
                            // The order is validated again after the copy, so the added field
                            // passes the same checks.
                            MembershipApiClient.validateMembershipOrder(order);
                            return result;
                        } else {
                            return result;
                        }
                    } catch (JSONException unused) {
                        // A JSONException while building the body or reading the reply is reported
                        // as INVALID_REQUEST rather than propagated.
                        RequestHandler2.throwProtocolError("INVALID_REQUEST");
                        return null;
                    }
                }
            }
            RequestHandler2.throwProtocolError("INVALID_REQUEST");
            return null;
        }
    }
}
