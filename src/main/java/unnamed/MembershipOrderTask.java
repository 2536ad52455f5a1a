package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a membership plan order under the stored client request id. The agreement version must
 * be the server's current one, and the login must still be the one the order was asked in.
 */
public final class MembershipOrderTask implements RequestHandler {
    public final SessionService service;
    public final String agreementVersion;
    public final long epoch;
    public final String token;
    public final String requestId;
    public final String planCode;
    public final String paymentProvider;

    public MembershipOrderTask(SessionService service, String agreementVersion, long epoch, String token, String requestId, String planCode, String paymentProvider) {
        this.service = service;
        this.agreementVersion = agreementVersion;
        this.epoch = epoch;
        this.token = token;
        this.requestId = requestId;
        this.planCode = planCode;
        this.paymentProvider = paymentProvider;
    }

    @Override
    public ApiResult handle(MembershipApiClient api) throws JSONException, MembershipException {
        JSONObject plans = (JSONObject) api.fetchPlans().body;
        if (!this.agreementVersion.equals(plans.optString("membership_agreement_version"))) {
            RequestHandler2.throwProtocolError("INVALID_REQUEST");
            return null;
        }
        // Checked after the plans fetch, so a revocation during that call still blocks the order.
        if (!this.service.isCurrentSession(this.epoch, this.token)) {
            RequestHandler2.throwProtocolError("AUTH_SESSION_REVOKED");
            return null;
        }
        if ((!"MONTHLY".equals(this.planCode) && !"ANNUAL".equals(this.planCode))
                || this.requestId == null || !this.requestId.matches("[A-Za-z0-9_-]{8,96}")
                || (!"WECHAT".equals(this.paymentProvider) && !"ALIPAY".equals(this.paymentProvider))
                || !MembershipApiClient.isValidVersion(this.agreementVersion)) {
            RequestHandler2.throwProtocolError("INVALID_REQUEST");
            return null;
        }
        ApiResult response = api.postJson("/api/v1/orders", new JSONObject().put("client_request_id", this.requestId)
                .put("plan_code", this.planCode).put("payment_provider", this.paymentProvider)
                .put("agreement_version", this.agreementVersion).put("agreement_accepted", true), true);
        JSONObject order = ((JSONObject) response.body).optJSONObject("order");
        MembershipApiClient.validateOrderPayload((JSONObject) response.body);
        MembershipApiClient.validateMembershipOrder(order);
        // Plan, request id and provider must be echoed back by the server.
        if (!this.planCode.equals(order.optString("plan_code")) || !this.requestId.equals(order.optString("client_request_id"))
                || !this.paymentProvider.equals(order.optString("payment_provider"))) {
            throw MembershipApiClient.invalidResponse();
        }
        return response;
    }
}
