/*
 * Bridges callbacks to hosted session REST calls, with the meaning of target set by the entry
 * point used: a JSONArray collecting results, a HostedQuote to look up, or a MembershipApiClient
 * to send a retry. A target of any other type makes that method throw ClassCastException. Each
 * network path checks its ids first and validates the returned session before handing it back.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Adapts callback hooks onto the hosted session REST calls.
   retryComponent rejects a malformed component or id with INVALID_REQUEST before calling out. */
public final class SessionApiAdapter implements JsonCallback, RequestHandler {
    public final Object target;

    public SessionApiAdapter(Object target) {
        this.target = target;
    }

    @Override
    public void onResult(JSONObject result) {
        ((JSONArray) target).put(result);
    }

    /**
     * Fetches the Hosted Session that belongs to the quote's request id.
     */
    @Override
    public ApiResult handle(MembershipApiClient session) throws MembershipException {
        HostedQuote quote = (HostedQuote) this.target;
        HttpClient clientConfig = SessionService.HTTP_CLIENT;
        String requestId = quote.requestId;
        // A request id that is not a UUID never reaches the network and is reported as
        // INVALID_REQUEST.
        if (MembershipApiClient.isUuid(requestId)) {
            ApiResult postResult = session.send("GET", "/api/v1/hosted/sessions/by-request/" + requestId, null, "application/json", true);
            JSONObject responseBody = (JSONObject) postResult.body;
            // The body is validated as a hosted session and checked against the quote's snapshot
            // before the full result is returned to the caller.
            MembershipApiClient.validateHostedSession(responseBody);
            quote.verifySnapshot(responseBody);
            return postResult;
        }
        RequestHandler2.throwProtocolError("INVALID_REQUEST");
        return null;
    }

    /**
     * Asks the server to retry the translation or tts component of a Hosted Session.
     */
    public JSONObject retryComponent(String sessionId, String component, String requestId) throws MembershipException {
        MembershipApiClient client = (MembershipApiClient) this.target;
        // Null checks run before isUuid, and component must equal "translation" or "tts" exactly,
        // so a value such as "TTS" is rejected.
        if (sessionId != null && MembershipApiClient.isUuid(sessionId)
                && requestId != null && MembershipApiClient.isUuid(requestId)
                && ("translation".equals(component) || "tts".equals(component))) {
            try {
                // Sends a body such as {"component":"tts","request_id":"<requestId>"}, and a
                // JSONException while building it is reported as INVALID_REQUEST.
                JSONObject body = new JSONObject().put("component", component).put("request_id", requestId);
                ApiResult result = client.postJson(
                    "/api/v1/hosted/sessions/" + sessionId + "/retry", body, true);
                JSONObject session = (JSONObject) result.body;
                MembershipApiClient.validateHostedSession(session);
                return session;
            } catch (JSONException exception) {
                RequestHandler2.throwProtocolError("INVALID_REQUEST");
                return null;
            }
        }
        RequestHandler2.throwProtocolError("INVALID_REQUEST");
        return null;
    }
}
