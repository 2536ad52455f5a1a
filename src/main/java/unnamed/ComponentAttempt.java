/*
 * Tracks one connection attempt of a translation or tts component against a fixed ConnectionConfig
 * snapshot. tryAdoptTicket checks a server session document and moves attemptId to a reserved
 * successor only when identity, price and configuration still match the snapshot. It also requires
 * the current attempt to be reported CLOSED and exactly one ticketed connection of this component
 * to exist. toJson needs requestId to be set beforehand.
 */
package unnamed;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One connection attempt of a translation or tts component, bound to a session snapshot.
 */
public final class ComponentAttempt {
    /** Set once a reconnect has been scheduled for this sent attempt, so only one is. */
    public boolean reconnectScheduled;
    public final String component;
    public final ConnectionConfig sessionSnapshot;
    public String requestId;
    public String attemptId;
    public boolean sent;
    public int retryCount;
    public boolean acknowledged;
    public boolean finished;
    public boolean closed;
    public boolean failed;

    public ComponentAttempt(String component, String attemptId, ConnectionConfig sessionSnapshot) {
        if (!"translation".equals(component) && !"tts".equals(component)) {
            RequestHandler2.failIllegalArgument("组件必须是 translation/tts");
        }
        if (attemptId == null || attemptId.isEmpty()) {
            RequestHandler2.failIllegalArgument("缺少 attempt 标识");
        }
        if (sessionSnapshot == null) {
            RequestHandler2.failIllegalArgument("缺少会话身份快照");
        }
        this.component = component;
        this.attemptId = attemptId;
        this.sessionSnapshot = sessionSnapshot;
    }

    // Switches to the single reserved successor connection of this component once the own attempt is
    // reported closed and the session, price and configuration still match the snapshot.
    public boolean tryAdoptTicket(JSONObject snapshot, long nowMs, int expectedSequence) {
        // Any mismatch returns false and leaves the object unchanged. Because optString gives an
        // empty string for an absent key, a missing field never equals a non-empty snapshot value.
        if (closed || sessionSnapshot.sequence != expectedSequence
                || !sessionSnapshot.sessionId.equals(snapshot.optString("id")) || !sessionSnapshot.membershipLeaseId.equals(snapshot.optString("membership_lease_id"))
                || !sessionSnapshot.gatewayUrl.equals(snapshot.optString("gateway_url")) || !sessionSnapshot.maximumChargeMicro.equals(snapshot.optString("maximum_charge_micro"))) return false;
        // Price and configuration must both be objects, and price must hold a components array, or
        // the ticket is rejected.
        JSONObject price = snapshot.optJSONObject("price");
        JSONObject limits = snapshot.optJSONObject("configuration");
        JSONArray priceComponents = price == null ? null : price.optJSONArray("components");
        if (price == null || limits == null || priceComponents == null || !sessionSnapshot.priceId.equals(price.optString("id"))
                || !ResultHelper.jsonEquals(sessionSnapshot.priceComponents, priceComponents) || !ResultHelper.jsonEquals(sessionSnapshot.configuration, limits)) return false;
        JSONArray connections = snapshot.optJSONArray("connections");
        if (connections == null) return false;
        // A single pass records the own attempt's state and counts ticketed connections of the
        // same component. A null entry rejects the whole document.
        boolean ownCloseConfirmed = false; JSONObject candidate = null; int exactComponentConnections = 0;
        for (int index = 0; index < connections.length(); index++) {
            JSONObject connection = connections.optJSONObject(index);
            if (connection == null) return false;
            // If the own id appears more than once, the last occurrence decides whether the close
            // counts as confirmed.
            if (attemptId.equals(connection.optString("id"))) ownCloseConfirmed = "CLOSED".equals(connection.optString("state"));
            String componentName = connection.optString("component");
            if (!component.equals(componentName)) continue;
            // Only a non-empty string ticket counts, so numeric or null tickets are skipped.
            if (!(connection.opt("ticket") instanceof String) || connection.optString("ticket").isEmpty()) continue;
            exactComponentConnections++; candidate = connection;
        }
        // Two ticketed translation connections, for example, give a count of 2 and return false.
        if (!ownCloseConfirmed || exactComponentConnections != 1 || candidate == null) return false;
        // The successor must be a different connection in state RESERVED, with a ticket of exactly
        // 43 letters, digits, underscores or hyphens.
        String successorId = candidate.optString("id"); if (attemptId.equals(successorId) || !"RESERVED".equals(candidate.optString("state")) || !candidate.optString("ticket").matches("[A-Za-z0-9_-]{43}")) return false;
        // A timestamp that cannot be parsed, or one at or before nowMs, rejects the ticket, so an
        // expiry equal to now already counts as expired.
        String expires = candidate.optString("ticket_expires_at"); try { if (Instant.parse(expires).toEpochMilli() <= nowMs) return false; } catch (RuntimeException error) { return false; }
        // Only attemptId changes on success; requestId and the state flags keep their values.
        attemptId = successorId; return true;
    }

    public JSONObject toJson() {
        if (requestId == null) RequestHandler2.failIllegalState("尚未登记换票");
        // A JSONException from put is rethrown unchecked as IllegalStateException.
        try { return new JSONObject().put("component", component).put("request_id", requestId); }
        catch (JSONException error) { throw new IllegalStateException(error); }
    }
}
