package unnamed;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * kind 0 builds a URL: parse a base, append path segments, build. kind 1 is the identity of a
 * hosted session as created by the server (id, lease, gateway, price and configuration), kept to
 * check later snapshots of the same session against.
 */
public final class ConnectionConfig {
    public final int kind;

    // kind 0
    public BodyListener base;
    public final StringBuilder appendedPath = new StringBuilder();

    // kind 1
    public int sequence;
    public String sessionId;
    public String membershipLeaseId;
    public String gatewayUrl;
    public String maximumChargeMicro;
    public String priceId;
    public JSONArray priceComponents;
    /** The price components, one per purpose, each naming its model. */
    public Object components;
    public JSONObject configuration;
    /** The session configuration: purpose, output mode, target language, voice. */
    public Object settings;

    public ConnectionConfig() {
        this.kind = 0;
    }

    public ConnectionConfig(BodyListener base) {
        this.kind = 0;
        this.base = base;
    }

    /** Reads the session identity out of a created hosted session; sequence is the session generation. */
    public ConnectionConfig(JSONObject session, int sequence) throws JSONException {
        this.kind = 1;
        this.sequence = sequence;
        this.sessionId = session.getString("id");
        this.membershipLeaseId = session.getString("membership_lease_id");
        this.gatewayUrl = session.getString("gateway_url");
        this.maximumChargeMicro = session.getString("maximum_charge_micro");
        JSONObject price = session.getJSONObject("price");
        this.priceId = price.getString("id");
        this.priceComponents = price.getJSONArray("components");
        this.components = priceComponents;
        this.configuration = session.getJSONObject("configuration");
        this.settings = configuration;
    }

    public static ConnectionConfig parse(JSONObject session, int sequence) throws JSONException {
        return new ConnectionConfig(session, sequence);
    }

    /** Sets the URL to build on, resolved against base when one is given. */
    public final ConnectionConfig parse(BodyListener base, String url) {
        this.base = BodyListener.get(base == null ? url : ActiveCall.resolve(base, url));
        this.appendedPath.setLength(0);
        return this;
    }

    /** Appends one path segment, percent-encoded, so "a/b c" stays a single segment. */
    public final ConnectionConfig appendPath(String segment) {
        appendedPath.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        return this;
    }

    /** Replaces the query of the URL, e.g. "a=1&b=2" given already encoded; null removes it. */
    public final ConnectionConfig query(String encodedQuery) {
        String target = base.target;
        int query = target.indexOf('?');
        String path = query == -1 ? target : target.substring(0, query);
        this.base = BodyListener.get(base.scheme + "://" + base.hostHeader() + path + (encodedQuery == null ? "" : "?" + encodedQuery));
        return this;
    }

    public final BodyListener build() {
        if (appendedPath.length() == 0) {
            return base;
        }
        String target = base.target;
        int query = target.indexOf('?');
        String path = query == -1 ? target : target.substring(0, query);
        String rest = query == -1 ? "" : target.substring(query);
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return BodyListener.get(base.scheme + "://" + base.hostHeader() + path + appendedPath + rest);
    }
}
