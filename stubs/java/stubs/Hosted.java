/*
 * Serves the hosted translation endpoints from in-memory lists, with no persistence: route()
 * matches the method and path, authenticates the account and dispatches, returning null for any
 * other path. A quote checks the route, language, mode and voice against the fixed catalog and is
 * stored unused. start() consumes the quote, opens a membership lease and moves the opening cost
 * from walletMicro to reservedMicro. stop() moves whatever is still reserved back to the wallet
 * and releases the lease. Each session lookup first calls current(), which stops any active
 * session whose lease is no longer live. Pending tail charges are listed newest first by cursor,
 * and confirm() takes the expected remaining amount from the wallet.
 */
package stubs;

import java.math.BigInteger;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.MembershipServer.Account;
import stubs.MembershipServer.Fail;
import stubs.MembershipServer.Reply;
import stubs.MembershipServer.Req;

/**
 * Hosted ("platform") translation: catalog, quotes, sessions with their membership lease and
 * wallet reservation, and tail charges. The gateway WebSocket the sessions name
 * (wss://.../hosted) is Gateway, which meters the sessions and makes the tail charges.
 */
final class Hosted {
    static final String MODEL = "qwen3.8-livetranslate-flash-realtime";
    static final String TTS_MODEL = "qwen3-tts-flash-realtime";
    static final String POLICY = "OFFICIAL_DELTA_CONFIRM_OVER_CAP";
    static final String DEFAULT_CAP_MICRO = "20000000";
    static final Duration QUOTE_LIFETIME = Duration.ofMinutes(2);
    static final Duration TICKET_LIFETIME = Duration.ofMinutes(1);

    final MembershipServer s;
    String admission = "OPEN";
    boolean loseNextStartAnswer;
    Duration quoteLifetime = QUOTE_LIFETIME;
    final JSONArray routes = new JSONArray();
    final JSONObject capabilities;
    final JSONObject price;
    final List<JSONObject> quotes = new ArrayList<>();
    final List<JSONObject> sessions = new ArrayList<>();
    final List<JSONObject> tailCharges = new ArrayList<>();

    Hosted(MembershipServer s) {
        this.s = s;
        JSONArray languages = new JSONArray(List.of("en", "ja", "ko", "fr", "de", "es", "ru", "it", "pt", "th", "vi", "id"));
        JSONArray audioLanguages = new JSONArray(List.of("en", "ja", "ko", "fr", "de", "es", "ru", "it", "pt"));
        JSONObject translate = component("translation", "qwen", MODEL, "audio_input_token", "30", "text_output_token", "60");
        JSONObject passThrough = component("translation", "qwen", MODEL, "audio_input_token", "30", "text_output_token", "60",
                "audio_output_token", "250");
        JSONObject tts = component("tts", "qwen", TTS_MODEL, "billable_character", "80");
        routes.put(MembershipServer.obj("route_id", "std-text", "available", true, "components", new JSONArray().put(translate)));
        routes.put(MembershipServer.obj("route_id", "std-voice", "available", true, "components", new JSONArray().put(passThrough)));
        routes.put(MembershipServer.obj("route_id", "std-tts", "available", true, "components", new JSONArray().put(translate).put(tts)));
        JSONArray voices = new JSONArray();
        voices.put(MembershipServer.obj("voice", "Cherry", "label", "女声 · 明亮", "name", "Cherry", "models", new JSONArray().put(TTS_MODEL)));
        voices.put(MembershipServer.obj("voice", "Ethan", "label", "男声 · 沉稳", "name", "Ethan", "models", new JSONArray().put(TTS_MODEL)));
        capabilities = MembershipServer.obj("qwen", MembershipServer.obj(
                "translation", MembershipServer.obj("target_languages", languages, "upstream_output_modes", new JSONArray(List.of("text", "audio")),
                        "audio_target_languages", audioLanguages),
                "tts", MembershipServer.obj("target_languages", audioLanguages, "voices", voices)));
        price = MembershipServer.obj("id", "price-2026-01");
    }

    /** A price component; prices are micro-yuan per unit as numerator/denominator strings. */
    private static JSONObject component(String purpose, String provider, String model, String... itemPrices) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < itemPrices.length; i += 2) {
            items.put(MembershipServer.obj("item", itemPrices[i], "price", MembershipServer.obj("numerator", itemPrices[i + 1], "denominator", "1")));
        }
        return MembershipServer.obj("purpose", purpose, "provider", provider, "model", model, "items", items);
    }

    Reply route(Req r) {
        if (r.is("GET", "api/v1/hosted/catalog")) {
            Account a = s.auth(r);
            JSONObject current = current(a);
            return Reply.ok(MembershipServer.obj("admission", admission, "available", admission.equals("OPEN"), "routes", routes,
                    "capabilities", capabilities, "pending_start", false, "session", current));
        }
        if (r.is("POST", "api/v1/hosted/quotes")) {
            return quote(s.auth(r), r);
        }
        if (r.is("POST", "api/v1/hosted/sessions")) {
            return start(s.auth(r), r);
        }
        if (r.is("GET", "api/v1/hosted/sessions/by-request/*")) {
            Account a = s.auth(r);
            current(a);
            for (JSONObject session : sessions) {
                if (session.optString("account_id").equals(a.id) && session.optString("start_request_id").equals(r.seg[5])) {
                    return Reply.ok(session);
                }
            }
            throw new Fail(404, "RESOURCE_NOT_FOUND");
        }
        if (r.is("GET", "api/v1/hosted/sessions/*")) {
            return Reply.ok(session(s.auth(r), r.seg[4]));
        }
        if (r.is("POST", "api/v1/hosted/sessions/*/stop")) {
            Account a = s.auth(r);
            JSONObject session = session(a, r.seg[4]);
            if (session.optString("state").equals("ACTIVE")) {
                stop(a, session);
            }
            return Reply.ok(session);
        }
        if (r.is("POST", "api/v1/hosted/sessions/*/retry")) {
            return retry(s.auth(r), r);
        }
        if (r.is("GET", "api/v1/hosted/tail-charges")) {
            Account a = s.auth(r);
            String state = r.query.getOrDefault("state", "PENDING_CONFIRMATION");
            String cursor = r.query.get("cursor");
            if (cursor != null && !cursor.matches("[1-9][0-9]{0,17}")) {
                throw new Fail(400, "INVALID_REQUEST");
            }
            int limit = MembershipServer.limit(r, 100, 100);
            JSONArray list = new JSONArray();
            for (JSONObject charge : MembershipServer.newestFirst(tailCharges, Integer.MAX_VALUE)) {
                // A cursor (a row's "cursor") asks for the rows older than that row.
                if (charge.optString("account_id").equals(a.id) && charge.optString("state").equals(state)
                        && (cursor == null || Long.parseLong(charge.optString("cursor")) < Long.parseLong(cursor))
                        && list.length() < limit) {
                    list.put(charge);
                }
            }
            Object next = list.length() == limit ? list.optJSONObject(limit - 1).optString("cursor") : null;
            return Reply.ok(MembershipServer.obj("charges", list, "next_cursor", next));
        }
        if (r.is("POST", "api/v1/hosted/tail-charges/*/confirm")) {
            return confirm(s.auth(r), r);
        }
        return null;
    }

    private Reply quote(Account a, Req r) {
        JSONObject body = r.json();
        String routeId = r.str("route_id");
        String language = r.str("target_language");
        String outputMode = r.str("output_mode");
        String purpose = r.str("purpose");
        String voice = body.optString("voice", "");
        String budget = body.isNull("budget_micro") ? null : body.optString("budget_micro", null);
        if (!purpose.equals("LIVE") && !purpose.equals("PREVIEW") || !outputMode.equals("text") && !outputMode.equals("audio")
                || budget != null && !budget.matches("[1-9][0-9]{0,29}")) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        JSONObject route = Billing.find(routes, "route_id", routeId);
        if (route == null || !route.optBoolean("available")) {
            throw new Fail(404, "PRICE_UNAVAILABLE");
        }
        JSONObject qwen = capabilities.optJSONObject("qwen");
        boolean tts = Billing.find(route.optJSONArray("components"), "purpose", "tts") != null;
        boolean passThrough = route.optString("route_id").equals("std-voice");
        boolean languageOk = contains(qwen.optJSONObject("translation").optJSONArray("target_languages"), language);
        boolean modeOk = outputMode.equals("text") ? !tts
                : passThrough ? voice.equals("provider-default") && contains(qwen.optJSONObject("translation").optJSONArray("audio_target_languages"), language)
                : tts && Billing.find(qwen.optJSONObject("tts").optJSONArray("voices"), "voice", voice) != null
                        && contains(qwen.optJSONObject("tts").optJSONArray("target_languages"), language);
        if (!languageOk || !modeOk) {
            throw new Fail(422, "MODEL_CAPABILITY_UNSUPPORTED");
        }
        BigInteger opening = openingCost(route);
        if (budget != null && new BigInteger(budget).compareTo(opening) < 0) {
            throw new Fail(422, "BUDGET_BELOW_OPENING");
        }
        JSONObject configuration = MembershipServer.obj("purpose", purpose, "output_mode", outputMode, "target_language", language,
                "voice", outputMode.equals("audio") ? voice : null, "speech_rate", 1.0,
                "translation_output_mode", passThrough && outputMode.equals("audio") ? "audio" : "text");
        JSONObject quote = MembershipServer.obj("id", MembershipServer.uuid(), "route_id", routeId,
                "expires_at", Instant.now().plus(quoteLifetime).toString(), "configuration", configuration,
                "price", MembershipServer.obj("id", price.optString("id"), "components", route.optJSONArray("components")),
                "maximum_charge_micro", budget != null ? budget : DEFAULT_CAP_MICRO,
                "initial_reservation_micro", opening.toString(), "tail_billing_policy", POLICY);
        quotes.add(MembershipServer.obj("account_id", a.id, "quote", quote, "used", false));
        return Reply.created(quote);
    }

    /** What opening a route costs: per item, ceil(units * numerator / denominator). */
    static BigInteger openingCost(JSONObject route) {
        BigInteger total = BigInteger.ZERO;
        JSONArray components = route.optJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            JSONArray items = components.optJSONObject(i).optJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                String name = item.optString("item");
                BigInteger units = BigInteger.valueOf(name.equals("billable_character") ? 2000 : name.equals("audio_input_token") ? 140 : 4096);
                BigInteger numerator = new BigInteger(item.optJSONObject("price").optString("numerator"));
                BigInteger denominator = new BigInteger(item.optJSONObject("price").optString("denominator"));
                total = total.add(units.multiply(numerator).add(denominator).subtract(BigInteger.ONE).divide(denominator));
            }
        }
        return total;
    }

    private Reply start(Account a, Req r) {
        String requestId = r.str("start_request_id");
        String quoteId = r.str("quote_id");
        for (JSONObject session : sessions) {
            if (session.optString("account_id").equals(a.id) && session.optString("start_request_id").equals(requestId)) {
                if (!session.optString("quote_id").equals(quoteId)) {
                    throw new Fail(409, "START_REQUEST_CONFLICT");
                }
                return Reply.ok(session);
            }
        }
        JSONObject held = null;
        for (JSONObject q : quotes) {
            if (q.optString("account_id").equals(a.id) && q.optJSONObject("quote").optString("id").equals(quoteId)) {
                held = q;
            }
        }
        if (held == null || held.optBoolean("used")
                || !Instant.now().isBefore(Instant.parse(held.optJSONObject("quote").optString("expires_at")))) {
            throw new Fail(409, "QUOTE_EXPIRED");
        }
        if (!admission.equals("OPEN")) {
            throw new Fail(503, "ADMISSION_BUSY");
        }
        if (!s.membershipActive(a)) {
            throw new Fail(403, "MEMBERSHIP_REQUIRED");
        }
        if (current(a) != null) {
            throw new Fail(409, "ACTIVE_TASK_CONFLICT");
        }
        JSONObject quote = held.optJSONObject("quote");
        BigInteger reservation = new BigInteger(quote.optString("initial_reservation_micro"));
        if (a.walletMicro.compareTo(reservation) < 0) {
            throw new Fail(402, "WALLET_INSUFFICIENT");
        }
        Billing.Lease lease = s.billing.openLease(a);
        MembershipServer.put(held, "used", true);
        a.walletMicro = a.walletMicro.subtract(reservation);
        a.reservedMicro = a.reservedMicro.add(reservation);
        JSONArray connections = new JSONArray();
        JSONArray components = quote.optJSONObject("price").optJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            connections.put(connection(components.optJSONObject(i).optString("purpose")));
        }
        String host = r.headers.getFirst("Host").replaceFirst(":\\d+$", "") + ":" + s.gateway.port();
        JSONObject session = MembershipServer.obj("id", MembershipServer.uuid(), "account_id", a.id, "start_request_id", requestId,
                "quote_id", quoteId, "state", "ACTIVE", "tail_billing_policy", POLICY,
                "maximum_charge_micro", quote.optString("maximum_charge_micro"),
                "reserved_micro", reservation.toString(), "charged_micro", "0",
                "configuration", quote.optJSONObject("configuration"), "price", quote.optJSONObject("price"),
                "gateway_url", "wss://" + host + Gateway.PATH, "membership_lease_id", lease.id, "connections", connections,
                "created_at", Instant.now().toString(), "ended_at", null);
        sessions.add(session);
        if (loseNextStartAnswer) {
            // The session is made, but its answer does not reach the client (test API).
            loseNextStartAnswer = false;
            throw new Fail(502, "BAD_GATEWAY");
        }
        return Reply.created(session);
    }

    private JSONObject connection(String component) {
        return MembershipServer.obj("id", MembershipServer.uuid(), "component", component, "state", "RESERVED",
                "ticket", s.token(), "ticket_expires_at", Instant.now().plus(TICKET_LIFETIME).toString());
    }

    /** Ends the session: the lease is released and the unused reservation goes back to the wallet. */
    void stop(Account a, JSONObject session) {
        // The gateway has already taken what was used from the reservation (reserved_micro is what is left).
        BigInteger reserved = new BigInteger(session.optString("reserved_micro"));
        a.reservedMicro = a.reservedMicro.subtract(reserved);
        a.walletMicro = a.walletMicro.add(reserved);
        s.billing.lease(a, session.optString("membership_lease_id")).state = "RELEASED";
        JSONArray connections = session.optJSONArray("connections");
        for (int i = 0; i < connections.length(); i++) {
            MembershipServer.put(connections.optJSONObject(i), "state", "CLOSED");
        }
        // CLOSED is the client's word for an ended session (PaymentPanelUpdater offers no stop for it).
        MembershipServer.put(session, "state", "CLOSED");
        MembershipServer.put(session, "reserved_micro", "0");
        MembershipServer.put(session, "ended_at", Instant.now().toString());
    }

    /** Sets the price (micro-yuan per unit) of an item wherever a route offers it; later quotes carry it. */
    void setPrice(String item, String numerator) {
        for (int i = 0; i < routes.length(); i++) {
            JSONArray components = routes.optJSONObject(i).optJSONArray("components");
            for (int j = 0; j < components.length(); j++) {
                JSONObject line = Billing.find(components.optJSONObject(j).optJSONArray("items"), "item", item);
                if (line != null) {
                    MembershipServer.put(line, "price", MembershipServer.obj("numerator", numerator, "denominator", "1"));
                }
            }
        }
    }

    private Reply retry(Account a, Req r) {
        JSONObject session = session(a, r.seg[4]);
        String component = r.str("component");
        if (!session.optString("state").equals("ACTIVE")) {
            throw new Fail(409, "HOSTED_TICKET_UNAVAILABLE");
        }
        String requestId = r.str("request_id");
        JSONArray connections = session.optJSONArray("connections");
        boolean known = false;
        for (int i = 0; i < connections.length(); i++) {
            JSONObject c = connections.optJSONObject(i);
            if (c.optString("component").equals(component)) {
                if (requestId.equals(c.optString("request_id"))) {
                    return Reply.ok(session);
                }
                // The replaced connection is closed (its gateway socket ends); one RESERVED successor holds the ticket.
                MembershipServer.put(c, "state", "CLOSED");
                c.remove("ticket");
                known = true;
            }
        }
        if (!known) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        connections.put(MembershipServer.put(connection(component), "request_id", requestId));
        return Reply.ok(session);
    }

    private Reply confirm(Account a, Req r) {
        JSONObject body = r.json();
        String expected = r.str("expected_remaining_micro");
        r.str("request_id");
        if (!Boolean.TRUE.equals(body.opt("confirmed"))) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        for (JSONObject charge : tailCharges) {
            if (charge.optString("id").equals(r.seg[4]) && charge.optString("account_id").equals(a.id)) {
                if (!charge.optString("state").equals("PENDING_CONFIRMATION") || !charge.optString("remaining_micro").equals(expected)) {
                    throw new Fail(409, "INVALID_REQUEST");
                }
                BigInteger amount = new BigInteger(expected);
                if (a.walletMicro.compareTo(amount) < 0) {
                    throw new Fail(402, "WALLET_INSUFFICIENT");
                }
                a.walletMicro = a.walletMicro.subtract(amount);
                s.billing.recordUsage(a, "CONSUMPTION", amount.negate().toString(), "tail charge " + charge.optString("id"));
                MembershipServer.put(charge, "paid_micro", new BigInteger(charge.optString("paid_micro")).add(amount).toString());
                MembershipServer.put(charge, "remaining_micro", "0");
                MembershipServer.put(charge, "state", "SETTLED");
                MembershipServer.put(charge, "confirmed_at", Instant.now().toString());
                MembershipServer.put(charge, "confirmed_amount_micro", expected);
                return Reply.ok(charge);
            }
        }
        throw new Fail(404, "RESOURCE_NOT_FOUND");
    }

    private JSONObject session(Account a, String id) {
        current(a);
        for (JSONObject session : sessions) {
            if (session.optString("id").equals(id) && session.optString("account_id").equals(a.id)) {
                return session;
            }
        }
        throw new Fail(404, "RESOURCE_NOT_FOUND");
    }

    /** The account's running session, or null. A session whose lease has lapsed is stopped first. */
    JSONObject current(Account a) {
        for (JSONObject session : sessions) {
            if (session.optString("account_id").equals(a.id) && session.optString("state").equals("ACTIVE")) {
                if (Billing.live(s.billing.lease(a, session.optString("membership_lease_id")))) {
                    return session;
                }
                stop(a, session);
            }
        }
        return null;
    }

    boolean blocksCancellation(Account a) {
        if (current(a) != null) {
            return true;
        }
        for (JSONObject charge : tailCharges) {
            if (charge.optString("account_id").equals(a.id) && charge.optString("state").equals("PENDING_CONFIRMATION")) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
