/*
 * Carries one request's inputs in six general fields whose meaning depends on the constructor that
 * built it, and serves three roles. run saves a knowledge edit for the product-knowledge screen;
 * handle sends one membership or billing API call chosen by action and checks the reply;
 * postResult hands a connection-check result to the session's main handler. Each role casts owner,
 * params and callback back to the types its own constructor stored, so a request must be used only
 * through the role matching its constructor, or a ClassCastException follows.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionRequest implements JsonAction, RequestHandler {
    public final Object owner;
    /**
     * The knowledge type for run, the API action name for handle, or the access token in the
     * connection-check overload.
     */
    public final String action;
    public final long sessionId;
    public final String connectionKey;
    /**
     * The edit JSONObject, the request JSONObject, or the selection key String, depending on the
     * constructor.
     */
    public final Object params;
    /**
     * A Runnable, a client request id String, or a ResponseHandler, depending on the constructor.
     */
    public final Object callback;

    /**
     * Used with run: owner is the knowledge UI, action the knowledge type, and callback runs after
     * a successful save.
     */
    public SessionRequest(ProductKnowledgeUi owner, String action, long sessionId, String connectionKey, JSONObject params, Runnable callback) {
        this.owner = owner;
        this.action = action;
        this.sessionId = sessionId;
        this.connectionKey = connectionKey;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        ProductKnowledgeUi ui = (ProductKnowledgeUi) owner;
        String type = action;
        long sid = sessionId;
        String key = connectionKey;
        JSONObject updates = (JSONObject) params;
        Runnable ok = (Runnable) callback;
        ui.checkAccount();
        SessionService session = ui.session;
        session.checkOutputMode(ui.accountId);
        try {
            // Read-modify-write: the stored document is read, the edit expected at revision sid with
            // action is applied, and the whole result is written back.
            String accountId = session.account.getString("account_id");
            JSONObject current = session.store.loadKnowledge(accountId, type);
            JSONObject result = ContinuationHelpers.applyKnowledgeEdit(current, type, sid, key, updates);
            session.store.saveKnowledge(session.account.getString("account_id"), type, result);
            // After saving products, the current product stays selected only if it still exists in
            // the saved result with status "approved"; otherwise the selection is cleared. An
            // empty currentProductId skips the lookup.
            if ("products".equals(type) && !session.currentProductId.isEmpty()) {
                JSONObject selected = ContinuationHelpers.findProduct(session.currentProductId, result);
                if (selected == null || !"approved".equals(selected.optString("status"))) {
                    session.currentProductId = "";
                }
            }
            session.status.message = "知识资料已加密保存";
            session.publishStatus();
        } catch (Exception failure) {
            // Any failure in the load, edit or save is rethrown as IllegalArgumentException with a
            // prefixed message, so the toast and callback below run only after a successful save.
            throw new IllegalArgumentException("保存失败：" + SessionService.errorMessage(failure));
        }
        ui.showToast("已保存");
        ok.run();
    }


    /**
     * Used with handle: params holds the request fields and callback the client request id;
     * sessionId and connectionKey let createOrder confirm the session is still current.
     */
    public SessionRequest(SessionService owner, String action, JSONObject params, long sessionId, String connectionKey, String requestId) {
        this.owner = owner;
        this.action = action;
        this.params = params;
        this.sessionId = sessionId;
        this.connectionKey = connectionKey;
        this.callback = requestId;
    }

    /**
     * Used with postResult: owner is the session service, params the selection key and callback
     * the ResponseHandler.
     */
    public SessionRequest(SessionService owner, long sessionId, String action, String connectionKey, String accountId, ResponseHandler callback) {
        this.owner = owner;
        this.sessionId = sessionId;
        this.action = action;
        this.connectionKey = connectionKey;
        this.params = accountId;
        this.callback = callback;
    }

    @Override
    public ApiResult handle(MembershipApiClient membershipApi) throws JSONException, MembershipException {
        SessionService svc = (SessionService) this.owner;
        JSONObject params = (JSONObject) this.params;
        String callback = (String) this.callback;
        HttpClient logger = SessionService.HTTP_CLIENT;
        switch (action) {
            case "packages":
                return membershipApi.fetchModelPackages();
            case "refunds": {
                // The query asks for at most 50; a reply with no array or more than 50 entries is
                // rejected, and each entry's credit allocations are then validated.
                ApiResult response = membershipApi.send("GET", "/api/v1/model-refunds?limit=50", null, "application/json", true);
                JSONArray refunds = ((JSONObject) response.body).optJSONArray("refunds");
                if (refunds == null || refunds.length() > 50) throw MembershipApiClient.invalidResponse();
                for (int i = 0; i < refunds.length(); i++)
                    MembershipApiClient.validateCreditAllocations(refunds.optJSONObject(i));
                return response;
            }
            case "orders": {
                ApiResult response = membershipApi.send("GET", "/api/v1/model-orders?limit=50", null, "application/json", true);
                JSONArray orders = ((JSONObject) response.body).optJSONArray("orders");
                // A missing array or more than 100 entries is rejected, and each order is
                // validated on its own.
                if (orders == null || orders.length() > 100) throw MembershipApiClient.invalidResponse();
                for (int i = 0; i < orders.length(); i++)
                    MembershipApiClient.validatePackageOrder(orders.optJSONObject(i));
                return response;
            }
            case "previewRefund": {
                String amount = params.getString("amountMicro");
                // amountMicro must match POSITIVE_DECIMAL_PATTERN before sending; a missing key
                // makes getString throw JSONException out of handle, since this read is outside
                // the try.
                if (amount == null || !MembershipApiClient.POSITIVE_DECIMAL_PATTERN.matcher(amount).matches()) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                try {
                    ApiResult response = membershipApi.postJson("/api/v1/model-refunds/preview", new JSONObject().put("amount_micro", amount), true);
                    // The preview reply is checked against the amount that was sent.
                    MembershipApiClient.validateUnallocatedCredit(amount, (JSONObject) response.body);
                    return response;
                } catch (JSONException invalid) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
            }
            case "requestRefund": {
                String requestId = callback, requestedAmount = params.getString("amountMicro");
                // The client request id must be a UUID, and the reply must echo both that id and
                // the requested amount, so a reply for a different request is rejected.
                if (requestId == null || !MembershipApiClient.isUuid(requestId) || requestedAmount == null || !MembershipApiClient.POSITIVE_DECIMAL_PATTERN.matcher(requestedAmount).matches()) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                try {
                    ApiResult response = membershipApi.postJson("/api/v1/model-refunds", new JSONObject().put("client_request_id", requestId).put("amount_micro", requestedAmount), true);
                    JSONObject refund = (JSONObject) response.body;
                    MembershipApiClient.validateCreditAllocations(refund);
                    if (!requestId.equals(refund.optString("client_request_id")) || !requestedAmount.equals(refund.optString("requested_amount_micro")))
                        throw MembershipApiClient.invalidResponse();
                    return response;
                } catch (JSONException invalid) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
            }
            case "withdrawRefund": {
                String refundId = params.getString("id");
                // The id is checked against SAFE_ID_PATTERN before it is placed between the path
                // prefix and "/withdraw".
                if (refundId == null || !MembershipApiClient.SAFE_ID_PATTERN.matcher(refundId).matches()) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                ApiResult response = membershipApi.postJson(AppUtil.concatThreeStrings("/api/v1/model-refunds/", refundId, "/withdraw"), new JSONObject(), true);
                MembershipApiClient.validateCreditAllocations((JSONObject) response.body);
                return response;
            }
            case "membershipRefunds": {
                ApiResult response = membershipApi.send("GET", "/api/v1/model-membership-refunds?limit=50", null, "application/json", true);
                JSONArray refunds = ((JSONObject) response.body).optJSONArray("refunds");
                if (refunds == null || refunds.length() > 50) throw MembershipApiClient.invalidResponse();
                for (int i = 0; i < refunds.length(); i++)
                    MembershipApiClient.validateRefundEntry(refunds.optJSONObject(i));
                return response;
            }
            case "previewMembershipRefund": {
                String orderId = params.getString("orderId"), reasonCode = params.getString("reasonCode");
                // Order id and reason code are both checked, and the preview reply is validated
                // against the same pair.
                if (orderId == null || !MembershipApiClient.SAFE_ID_PATTERN.matcher(orderId).matches() || !MembershipApiClient.isValidReasonCode(reasonCode)) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                try {
                    ApiResult response = membershipApi.postJson("/api/v1/model-membership-refunds/preview", new JSONObject().put("order_id", orderId).put("reason_code", reasonCode), true);
                    MembershipApiClient.validateRefundReview(orderId, reasonCode, (JSONObject) response.body);
                    return response;
                } catch (JSONException invalid) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
            }
            case "requestMembershipRefund": {
                String requestId = callback, orderId = params.getString("orderId"), reasonCode = params.getString("reasonCode");
                if (requestId == null || !MembershipApiClient.isUuid(requestId) || orderId == null || !MembershipApiClient.SAFE_ID_PATTERN.matcher(orderId).matches() || !MembershipApiClient.isValidReasonCode(reasonCode)) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                try {
                    ApiResult response = membershipApi.postJson("/api/v1/model-membership-refunds", new JSONObject().put("client_request_id", requestId).put("order_id", orderId).put("reason_code", reasonCode), true);
                    JSONObject refund = (JSONObject) response.body;
                    MembershipApiClient.validateRefundEntry(refund);
                    // The reply must echo the request id, order id and reason code.
                    if (!requestId.equals(refund.optString("client_request_id")) || !orderId.equals(refund.optString("order_id")) || !reasonCode.equals(refund.optString("reason_code")))
                        throw MembershipApiClient.invalidResponse();
                    return response;
                } catch (JSONException invalid) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
            }
            case "withdrawMembershipRefund": {
                String refundId = params.getString("id");
                if (refundId == null || !MembershipApiClient.SAFE_ID_PATTERN.matcher(refundId).matches()) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                ApiResult response = membershipApi.postJson(AppUtil.concatThreeStrings("/api/v1/model-membership-refunds/", refundId, "/withdraw"), new JSONObject(), true);
                MembershipApiClient.validateRefundEntry((JSONObject) response.body);
                return response;
            }
            case "refreshOrder": {
                String orderId = params.getString("id");
                if (orderId == null || !MembershipApiClient.SAFE_ID_PATTERN.matcher(orderId).matches()) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                ApiResult response = membershipApi.postJson(AppUtil.concatThreeStrings("/api/v1/model-orders/", orderId, "/refresh"), new JSONObject(), true);
                JSONObject order = (JSONObject) response.body;
                MembershipApiClient.validatePackageOrder(order);
                // The refreshed order must carry the same id that was requested.
                if (!orderId.equals(order.optString("id"))) throw MembershipApiClient.invalidResponse();
                return response;
            }
            case "createOrder": {
                // The current packages are fetched first to compare the agreement version; a
                // missing agreement or another version is refused before the session check.
                JSONObject packagesResponse = (JSONObject) membershipApi.fetchModelPackages().body;
                JSONObject agreement = packagesResponse.optJSONObject("agreement");
                if (agreement == null || !params.getString("agreementVersion").equals(agreement.optString("version"))) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                // If sessionId and connectionKey no longer match the current session, the order is
                // refused with AUTH_SESSION_REVOKED rather than INVALID_REQUEST.
                if (!svc.isCurrentSession(sessionId, connectionKey)) {
                    RequestHandler2.throwProtocolError("AUTH_SESSION_REVOKED");
                    return null;
                }
                String packageId = params.getString("packageId"), paymentProvider = params.getString("paymentProvider"), agreementVersion = params.getString("agreementVersion");
                // callback here is the client request id and must be 8 to 96 letters, digits,
                // underscores or hyphens, and the provider exactly "WECHAT" or "ALIPAY". Example:
                // "abc" fails on length, "order_0001" passes.
                if (packageId == null || !MembershipApiClient.SAFE_ID_PATTERN.matcher(packageId).matches() || callback == null || !callback.matches("[A-Za-z0-9_-]{8,96}") || (!"WECHAT".equals(paymentProvider) && !"ALIPAY".equals(paymentProvider)) || !MembershipApiClient.isValidVersion(agreementVersion)) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                try {
                    ApiResult response = membershipApi.postJson("/api/v1/model-orders", new JSONObject().put("package_id", packageId).put("client_request_id", callback).put("payment_provider", paymentProvider).put("agreement_version", agreementVersion).put("agreement_accepted", true), true);
                    // The order is read from the reply's "order" object and must echo the package,
                    // request id and provider.
                    JSONObject order = ((JSONObject) response.body).optJSONObject("order");
                    MembershipApiClient.validatePackageOrder(order);
                    if (!packageId.equals(order.optString("package_id")) || !callback.equals(order.optString("client_request_id")) || !paymentProvider.equals(order.optString("payment_provider")))
                        throw MembershipApiClient.invalidResponse();
                    return response;
                } catch (JSONException invalid) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
            }
            case "usage": {
                String cursor = params.has("before") ? params.getString("before") : null;
                // before is an optional cursor of 1 to 18 digits with no leading zero: "0" or
                // "0123" is rejected, while "42" appends "&before=42" to the query.
                if (cursor != null && !cursor.matches("[1-9][0-9]{0,17}")) {
                    RequestHandler2.throwProtocolError("INVALID_REQUEST");
                    return null;
                }
                ApiResult response = membershipApi.send("GET", "/api/v1/model-usage?limit=50" + (cursor == null ? "" : "&before=" + cursor), null, "application/json", true);
                // The reply only needs an "entries" array; its items are not validated here.
                if (!(((JSONObject) response.body).opt("entries") instanceof JSONArray))
                    throw MembershipApiClient.invalidResponse();
                return response;
            }
            default:
                // Any unknown action is refused.
                RequestHandler2.throwProtocolError("INVALID_REQUEST");
                return null;
        }
    }

    /**
     * Builds a ConnectionCheckTask from the stored fields and posts it to mainHandler, so the
     * outcome reaches the ResponseHandler through that handler rather than on the calling thread.
     */
    public void postResult(String message, boolean success) {
        SessionService session = (SessionService) this.owner;
        long sessionId = this.sessionId;
        String action = this.action;
        String connectionKey = this.connectionKey;
        String selectionKey = (String) this.params;
        ResponseHandler callback = (ResponseHandler) this.callback;
        session.mainHandler.post(new ConnectionCheckTask(session, sessionId, action, connectionKey, selectionKey, callback, success, message));
    }
}
