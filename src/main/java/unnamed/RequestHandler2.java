/*
 * Collects static helpers that build a message by concatenation and always throw, plus two request
 * bodies. readJson runs a rate-limit preflight for a chat client and stores the resulting flags on
 * it. handle picks a membership API call by kind and validates the response's shape. throwIoError
 * and throwProtocolError throw checked exceptions without declaring them, so the return after each
 * call never runs.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RequestHandler2 implements RequestHandler, JsonSource {
    public final int kind;

    public RequestHandler2(RenderSession delegate) {
        // The kind is always 9 here, and the RenderSession is not stored.
        this.kind = 9;
    }

    public static void failEmpty() {
        throw new IllegalArgumentException();
    }

    public static void failInvalidByteCount(int numberOfBytesWritten, int sourceLength) {
        // For example, 10 bytes written for an 8-byte source gives "Invalid number of bytes
        // written: 10. Should be in 0..8".
        String message = "Invalid number of bytes written: " + numberOfBytesWritten + ". Should be in 0.." + sourceLength;
        throw new IllegalStateException(message.toString());
    }

    public static void failInvalidFormat(int index, Object obj, Object obj2) {
        // The leading empty string makes + concatenate strings, joining obj, obj2 and index in
        // that order.
        throw new IllegalArgumentException("" + obj + obj2 + index + "] 格式无效");
    }

    public static void failIntState(int value, String message) {
        String message2 = new StringBuilder(message).append(value).toString();
        throw new IllegalStateException(message2.toString());
    }

    public static void failLongArgument(long value, String message) {
        String message2 = new StringBuilder(message).append(value).toString();
        throw new IllegalArgumentException(message2.toString());
    }

    public static void failWithValue(Object obj) {
        throw new IllegalArgumentException(obj.toString());
    }

    public static void failNetworkInterceptor(Object cannotAccessNetwork, Object kHttpContentLength) {
        String message = "network interceptor " + cannotAccessNetwork + kHttpContentLength;
        throw new IllegalStateException(message.toString());
    }

    public static void failWithMessage(Object obj, String message) {
        String message2 = new StringBuilder(message).append(obj).toString();
        throw new IllegalStateException(message2.toString());
    }

    public static void failIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void failCharArgument(String message, int value, int codePoint) {
        // value is appended as a decimal number and codePoint as a single char.
        String message2 = new StringBuilder(message).append(value).append((char) codePoint).toString();
        throw new IllegalArgumentException(message2.toString());
    }

    public static void failIllegalArgumentDetails(String prefix, int num1, Object type, int num2) {
        String message = new StringBuilder(prefix).append(num1).append(type).append(num2).toString();
        throw new IllegalArgumentException(message.toString());
    }

    public static void failLongDetails(String prefix, long value, Object data) {
        String message = new StringBuilder(prefix).append(value).append(data).toString();
        throw new IllegalArgumentException(message.toString());
    }

    public static void failRetryable() {
        throw new SecureStorageException();
    }

    public static void throwIoFailure(Object obj, String message) throws IOException {
        String message2 = new StringBuilder(message).append(obj).toString();
        throw new IOException(message2);
    }

    public static void failIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failArgumentWithValue(Object obj, String message) {
        String message2 = new StringBuilder(message).append(obj).toString();
        throw new IllegalArgumentException(message2.toString());
    }

    /**
     * The IOException is thrown through sneakyThrow, so callers need not declare it.
     */
    public static void throwIoError(String message) {
        try {
            throw new IOException(message);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void failArgumentMessage(Object obj, String message) {
        throw new IllegalArgumentException(new StringBuilder(message).append(obj).toString());
    }

    /**
     * The checked MembershipException escapes the same way, without a throws clause.
     */
    public static void throwProtocolError(String message) {
        try {
            throw new MembershipException(message, false);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public JSONObject readJson(TranslationChatClient chatClient) throws IOException, JSONException {
        HttpClient httpClient = SessionService.HTTP_CLIENT;
        chatClient.getClass();
        RequestBuilder requestBuilder = new RequestBuilder();
        ConnectionConfig urlBuilder = new ConnectionConfig();
        // The request is a GET on the rate-limit URL with the credentials code appended as a path
        // segment, asking for JSON.
        urlBuilder.parse(null, "https://api.tik.tools/webcast/rate_limits");
        ConnectionConfig pathBuilder = urlBuilder.build().newBuilder();
        pathBuilder.appendPath(chatClient.sessionCredentials.code);
        requestBuilder.url = pathBuilder.build();
        requestBuilder.header("Accept", "application/json");
        JSONObject response = chatClient.executeRequest(new HttpRequest(requestBuilder), null);
        JSONObject data = response.optJSONObject("data");
        // status_code must be a JSON number exactly equal to 0, and data must be an object.
        // Otherwise the preflight fails with CHAT_PREFLIGHT_INVALID.
        if (!(response.opt("status_code") instanceof Number) || response.optDouble("status_code", -1.0) != 0.0 || data == null) {
            throwIoError("CHAT_PREFLIGHT_INVALID");
            return null;
        }
        JSONObject api = data.optJSONObject("api");
        JSONObject websocket = data.optJSONObject("websocket");
        // api.remaining, websocket.limit and websocket.current must all pass isNonNegativeNumber,
        // or the quota is reported as unknown.
        if (api == null || websocket == null || !TranslationChatClient.isNonNegativeNumber(api.opt("remaining"))
                || !TranslationChatClient.isNonNegativeNumber(websocket.opt("limit"))
                || !TranslationChatClient.isNonNegativeNumber(websocket.opt("current"))) {
            throwIoError("CHAT_QUOTA_UNKNOWN");
            return null;
        }
        String tier = data.optString("tier");
        // For example, remaining 5, current 2 and limit 2 give quota true but connection false.
        // Tier "free" gives sendingTier false, since only basic, pro and ultra count.
        boolean z = api.optDouble("remaining") > 0.0;
        boolean z2 = api.optDouble("remaining") > 0.0 && websocket.optDouble("current") < websocket.optDouble("limit");
        boolean z3 = "basic".equals(tier) || "pro".equals(tier) || "ultra".equals(tier);
        Flags preflightResult = new Flags(z, z2, z3, tier);
        // checkCancelled runs under the same lock just before the flags are stored on the client.
        synchronized (chatClient) {
            chatClient.checkCancelled();
            chatClient.preflightState = preflightResult;
        }
        // The returned object repeats the same three flags plus the raw tier string.
        return new JSONObject().put("quotaAvailable", z).put("connectionAvailable", z2).put("sendingTier", z3).put("tier", tier);
    }

    @Override
    public ApiResult handle(MembershipApiClient apiClient) throws MembershipException {
        int i = this.kind;
        int i2 = 0;
        // Kinds 18 to 23 select a fixed call. Any other kind fetches orders.
        switch(i) {
            case 18:
                HttpClient httpClient = SessionService.HTTP_CLIENT;
                return apiClient.fetchWalletBalance();
            case 19:
                HttpClient logger22 = SessionService.HTTP_CLIENT;
                return apiClient.fetchHostedCatalog();
            case 20:
                HttpClient logger23 = SessionService.HTTP_CLIENT;
                ApiResult membershipResult = apiClient.fetchMembershipStatus();
                // The membership response is returned only when its status is "ACTIVE". Anything
                // else throws MembershipException MEMBERSHIP_REQUIRED.
                if ("ACTIVE".equals(((JSONObject) membershipResult.body).optString("status"))) {
                    return membershipResult;
                }
                throwProtocolError("MEMBERSHIP_REQUIRED");
                return null;
            case 21:
                HttpClient logger24 = SessionService.HTTP_CLIENT;
                ApiResult ticketsResult = apiClient.send("GET", "/api/v1/tickets", null, "application/json", true);
                JSONArray optJSONArray = ((JSONObject) ticketsResult.body).optJSONArray("tickets");
                // A missing tickets array, or one with more than 100 entries, is rejected before
                // each entry is validated.
                if (optJSONArray == null || optJSONArray.length() > 100) {
                    throw MembershipApiClient.invalidResponse();
                }
                for (int i3 = 0; i3 < optJSONArray.length(); i3++) {
                    MembershipApiClient.validateTicket(optJSONArray.optJSONObject(i3));
                }
                return ticketsResult;
            case 22:
                HttpClient logger25 = SessionService.HTTP_CLIENT;
                ApiResult refundsResult = apiClient.send("GET", "/api/v1/refunds", null, "application/json", true);
                // Refunds only need to be a JSON array. There is no size cap or per-entry check.
                if (((JSONObject) refundsResult.body).opt("refunds") instanceof JSONArray) {
                    return refundsResult;
                }
                throw MembershipApiClient.invalidResponse();
            case 23:
                HttpClient logger26 = SessionService.HTTP_CLIENT;
                return apiClient.fetchPlans();
            default:
                HttpClient logger27 = SessionService.HTTP_CLIENT;
                ApiResult ordersResult = apiClient.send("GET", "/api/v1/orders", null, "application/json", true);
                JSONArray optJSONArray2 = ((JSONObject) ordersResult.body).optJSONArray("orders");
                // Orders get the same 100-entry cap and per-entry validation as tickets.
                if (optJSONArray2 == null || optJSONArray2.length() > 100) {
                    throw MembershipApiClient.invalidResponse();
                }
                while (i2 < optJSONArray2.length()) {
                    MembershipApiClient.validateMembershipOrder(optJSONArray2.optJSONObject(i2));
                    i2++;
                }
                return ordersResult;
        }
    }

    public RequestHandler2(int kind) {
        this.kind = kind;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
