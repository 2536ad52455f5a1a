/*
 * Keeps a validated quote copy and its start request id, then compares a start snapshot against
 * it. The main constructor checks the quote, the charge string, both UUIDs and, unless checkedNow
 * is set, the expiry. fromPendingRequest rebuilds an instance from a stored three-key context,
 * skipping the expiry check. verifySnapshot requires the same tail policy, maximum charge,
 * configuration, price and translation tuning.
 */
package unnamed;

import java.time.Instant;

import org.json.JSONException;
import org.json.JSONObject;

// 托管报价确认信息，校验启动快照与已确认报价一致。
public final class HostedQuote {
    public final String requestId; // 启动请求使用的 request_id。
    public final JSONObject quoteJson; // 用于比较的确认报价快照副本。

    public HostedQuote(JSONObject quote, String maximumCharge, long auto, String requestId, boolean checkedNow) {
        MembershipApiClient.validateHostedQuote(quote);
        // The pattern accepts 1 to 30 digits with no leading zero. For example, "1500000" passes,
        // while "0" and "015" fail.
        if (maximumCharge == null || !maximumCharge.matches("[1-9][0-9]{0,29}")
                || !maximumCharge.equals(quote.optString("maximum_charge_micro"))
                || !MembershipApiClient.isUuid(requestId)
                || !MembershipApiClient.isUuid(quote.optString("id"))) {
            RequestHandler2.throwProtocolError("HOSTED_QUOTE_CONFIRMATION_REQUIRED");
            // throwProtocolError is relied on to throw, and throw null ends this path so the final
            // fields need no assignment here.
            throw null;
        }
        // An expires_at equal to auto already counts as expired because the comparison is <=. An
        // unparsable value makes Instant.parse throw DateTimeParseException instead of a protocol
        // error.
        if (!checkedNow && Instant.parse(quote.optString("expires_at")).toEpochMilli() <= auto) {
            RequestHandler2.throwProtocolError("QUOTE_EXPIRED");
            throw null;
        }
        try {
            // Round-tripping through toString yields an independent copy, so later changes to the
            // caller's quote do not affect comparisons.
            this.quoteJson = new JSONObject(quote.toString());
            this.requestId = requestId;
        } catch (JSONException exception) {
            RequestHandler2.throwProtocolError("MEMBERSHIP_RESPONSE_INVALID");
            throw null;
        }
    }

    public static HostedQuote fromPendingRequest(JSONObject context) {
        // The context must hold exactly three keys, all checked below: tail_policy_accepted, quote
        // and start_request_id. Any extra key fails.
        if (context == null || context.length() != 3
                || !"OFFICIAL_DELTA_CONFIRM_OVER_CAP".equals(context.optString("tail_policy_accepted"))
                || context.optJSONObject("quote") == null
                || !MembershipApiClient.isUuid(context.opt("start_request_id"))) {
            RequestHandler2.throwProtocolError("HOSTED_PENDING_REQUEST_INVALID");
            // This is reached only if throwProtocolError returns.
            return null;
        }
        JSONObject quote = context.optJSONObject("quote");
        // checkedNow is true, so the expiry check is skipped and the current time passed here is
        // not consulted.
        return new HostedQuote(quote, quote.optString("maximum_charge_micro"), System.currentTimeMillis(),
                context.optString("start_request_id"), true);
    }

    public void verifySnapshot(JSONObject snapshot) throws MembershipException {
        MembershipApiClient.validateHostedSession(snapshot);
        if (!"OFFICIAL_DELTA_CONFIRM_OVER_CAP".equals(snapshot.optString("tail_billing_policy"))
                || !this.quoteJson.optString("maximum_charge_micro").equals(snapshot.optString("maximum_charge_micro"))
                || !ResultHelper.jsonEquals(this.quoteJson.optJSONObject("configuration"), snapshot.optJSONObject("configuration"))
                || !ResultHelper.jsonEquals(this.quoteJson.optJSONObject("price"), snapshot.optJSONObject("price"))
                || !ResultHelper.jsonEquals(this.quoteJson.opt("translation_tuning"), snapshot.opt("translation_tuning"))) {
            RequestHandler2.throwProtocolError("HOSTED_START_SNAPSHOT_MISMATCH");
        }
    }

    /**
     * Stores the given object as is, with no validation or copying.
     */
    public HostedQuote(String requestId, JSONObject quoteJson) {
        this.quoteJson = quoteJson;
        this.requestId = requestId;
    }
}
