// Stand-in for the hosted gateway: the wss://.../hosted WebSocket whose URL the membership server
// stand-in hands out with each hosted session (HostedTranslationSession connects one socket per
// component, translation or tts). The gateway listens on 127.0.0.1 on its own port; the events
// themselves are answered by QwenRealtimeStub.Session, so they report what was received. The
// session is metered from the audio time (and tts text) received, at the quote's price.
package stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.MembershipServer.Account;

/**
 * Protocol: the first frame must be {"type":"hosted.auth","ticket":T} within 11 s, T the unused,
 * unexpired ticket of a RESERVED connection of an ACTIVE session; the gateway then answers
 * session.created and session.updated (configured from the session's configuration) and hands
 * every later event to the realtime session. A message over 196608 bytes, a lapsed lease, a
 * stopped session or a closed connection ends the socket with an error event and a close.
 */
final class Gateway implements WebSocketServer.Handler {
    static final String PATH = "/hosted";
    static final int MAX_MESSAGE_BYTES = 196608;
    static final long SETUP_MS = 11000;
    /** Audio input tokens per second of 16 kHz PCM16 (32000 bytes). */
    static final long TOKENS_PER_SECOND = 25;

    final MembershipServer s;
    final WebSocketServer server;
    private final ScheduledExecutorService watcher;
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    /** Per hosted session id: its usage entry and what was received (guarded by s). */
    private final Map<String, Meter> meters = new HashMap<>();

    /** One gateway socket. */
    static final class Link {
        final WebSocketServer.Connection conn;
        final long openedAt = System.currentTimeMillis();
        volatile boolean authed;
        volatile boolean ended;
        Account account;
        JSONObject session;
        JSONObject connection;
        JSONObject component;
        QwenRealtimeStub.Session upstream;

        Link(WebSocketServer.Connection conn) {
            this.conn = conn;
        }
    }

    /** What a hosted session received and was charged, per billing item. */
    static final class Meter {
        JSONObject usage;
        long audioBytes;
        long characters;
        final Map<String, Long> billedUnits = new HashMap<>();
    }

    Gateway(MembershipServer s, SSLContext tls) throws IOException {
        this.s = s;
        this.server = new WebSocketServer(InetAddress.getLoopbackAddress(), 0, tls).route(PATH, this);
        watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "hosted-gateway watcher");
            t.setDaemon(true);
            return t;
        });
        watcher.scheduleWithFixedDelay(this::watch, 500, 500, TimeUnit.MILLISECONDS);
    }

    int port() {
        return server.getPort();
    }

    void close() {
        watcher.shutdownNow();
        server.close();
    }

    @Override
    public void onOpen(WebSocketServer.Connection connection) {
        Link link = new Link(connection);
        connection.state = link;
        links.add(link);
    }

    @Override
    public void onClose(WebSocketServer.Connection connection, int code, String reason) {
        links.remove((Link) connection.state);
    }

    @Override
    public void onBinary(WebSocketServer.Connection connection, byte[] data) {
        end((Link) connection.state, "GATEWAY_PROTOCOL_INVALID", "Binary messages are not accepted.", 1003);
    }

    @Override
    public void onText(WebSocketServer.Connection connection, String text) throws IOException {
        Link link = (Link) connection.state;
        if (link.ended) {
            return;
        }
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) {
            end(link, "GATEWAY_MESSAGE_TOO_LARGE", "A message may hold at most " + MAX_MESSAGE_BYTES + " bytes.", 1009);
            return;
        }
        JSONObject event;
        try {
            event = new JSONObject(text);
        } catch (JSONException e) {
            end(link, "GATEWAY_PROTOCOL_INVALID", "The message is not a JSON object.", 1008);
            return;
        }
        if (!link.authed) {
            auth(link, event);
            return;
        }
        String type = event.optString("type");
        boolean tts = link.upstream.tts;
        String stopped = null;
        if (!tts && type.equals("input_audio_buffer.append") || tts && type.equals("input_text_buffer.append")) {
            synchronized (s) {
                stopped = meter(link, event);
            }
        }
        link.upstream.onEvent(event);
        if (stopped != null) {
            end(link, "HOSTED_SESSION_ENDED", stopped, 1000);
        }
    }

    /** Checks the first frame's ticket and, if it holds, opens the realtime session. */
    private void auth(Link link, JSONObject event) throws IOException {
        String ticket = event.opt("ticket") instanceof String ? event.optString("ticket") : "";
        if (!event.optString("type").equals("hosted.auth") || ticket.isEmpty()) {
            end(link, "GATEWAY_AUTH_REQUIRED", "The first message must be hosted.auth with a ticket.", 1008);
            return;
        }
        String refusal = null;
        String code = "GATEWAY_AUTH_REJECTED";
        synchronized (s) {
            for (JSONObject session : s.hosted.sessions) {
                JSONArray connections = session.optJSONArray("connections");
                for (int i = 0; i < connections.length(); i++) {
                    JSONObject c = connections.optJSONObject(i);
                    if (ticket.equals(c.optString("ticket"))) {
                        link.session = session;
                        link.connection = c;
                    }
                }
            }
            if (link.session == null) {
                refusal = "The ticket is not known.";
            } else {
                Account account = s.accounts.get(link.session.optString("account_id"));
                s.hosted.current(account);
                if (!link.session.optString("state").equals("ACTIVE")) {
                    code = "HOSTED_SESSION_ENDED";
                    refusal = "The hosted session is " + link.session.optString("state") + ".";
                } else if (!link.connection.optString("state").equals("RESERVED")
                        || !Instant.now().isBefore(Instant.parse(link.connection.optString("ticket_expires_at")))) {
                    // The session still runs: a new ticket for this component comes from /retry.
                    code = "GATEWAY_PROVIDER_AUTH_REJECTED";
                    refusal = "The ticket has expired; ask for a new one.";
                    MembershipServer.put(link.connection, "state", "CLOSED");
                    link.connection.remove("ticket");
                } else {
                    // A ticket is good for one connection.
                    MembershipServer.put(link.connection, "state", "ACTIVE");
                    link.connection.remove("ticket");
                    link.account = account;
                    link.component = Billing.find(link.session.optJSONObject("price").optJSONArray("components"),
                            "purpose", link.connection.optString("component"));
                    meters.computeIfAbsent(link.session.optString("id"), id -> new Meter());
                }
            }
        }
        if (refusal != null) {
            end(link, code, refusal, 1008);
            return;
        }
        link.authed = true;
        boolean tts = link.connection.optString("component").equals("tts");
        link.upstream = new QwenRealtimeStub.Session(link.conn, link.component.optString("model"), tts);
        link.upstream.created();
        link.upstream.configure(settings(link.session.optJSONObject("configuration"), tts));
    }

    /** The realtime session settings the hosted session's configuration asks for. */
    static JSONObject settings(JSONObject configuration, boolean tts) {
        if (tts) {
            return MembershipServer.obj("voice", configuration.optString("voice"), "mode", "commit", "response_format", "pcm",
                    "sample_rate", 24000, "speech_rate", configuration.optDouble("speech_rate", 1.0));
        }
        JSONArray modalities = new JSONArray().put("text");
        if ("audio".equals(configuration.optString("translation_output_mode"))) {
            modalities.put("audio");
        }
        return MembershipServer.obj("output_modalities", modalities,
                "translation", MembershipServer.obj("language", configuration.optString("target_language")));
    }

    /**
     * Counts what an event brings (audio bytes or tts characters) and charges the session for it.
     * Returns why the session was stopped, or null while it goes on.
     */
    private String meter(Link link, JSONObject event) {
        String sessionId = link.session.optString("id");
        Meter meter = meters.get(sessionId);
        String item;
        long units;
        if (link.upstream.tts) {
            String text = event.optString("text");
            meter.characters += text.codePointCount(0, text.length());
            item = "billable_character";
            units = meter.characters;
        } else {
            try {
                meter.audioBytes += Base64.getDecoder().decode(event.optString("audio")).length;
            } catch (IllegalArgumentException e) {
                return null;
            }
            item = "audio_input_token";
            units = meter.audioBytes * TOKENS_PER_SECOND / 32000;
        }
        JSONObject price = priceOf(link.component, item);
        long billed = meter.billedUnits.getOrDefault(item, 0L);
        if (price == null || units == billed) {
            return null;
        }
        meter.billedUnits.put(item, units);
        BigInteger cost = cost(price, units).subtract(cost(price, billed));
        return charge(link, meter, item, price, units - billed, cost);
    }

    private static JSONObject priceOf(JSONObject component, String item) {
        JSONObject entry = Billing.find(component.optJSONArray("items"), "item", item);
        return entry == null ? null : entry.optJSONObject("price");
    }

    /** ceil(units * numerator / denominator) micro-yuan. */
    private static BigInteger cost(JSONObject price, long units) {
        BigInteger numerator = new BigInteger(price.optString("numerator"));
        BigInteger denominator = new BigInteger(price.optString("denominator"));
        return BigInteger.valueOf(units).multiply(numerator).add(denominator).subtract(BigInteger.ONE).divide(denominator);
    }

    /**
     * Takes the cost from the session's reservation, then from the wallet, up to the quote's
     * maximum. What lies over the maximum (or the wallet can't cover) becomes a tail charge to be
     * confirmed, and the session is stopped.
     */
    private String charge(Link link, Meter meter, String item, JSONObject price, long units, BigInteger cost) {
        Account a = link.account;
        JSONObject session = link.session;
        BigInteger cap = new BigInteger(session.optString("maximum_charge_micro"));
        BigInteger charged = new BigInteger(session.optString("charged_micro"));
        BigInteger reserved = new BigInteger(session.optString("reserved_micro"));
        BigInteger within = cost.min(cap.subtract(charged).max(BigInteger.ZERO));
        BigInteger fromReserve = within.min(reserved);
        BigInteger fromWallet = within.subtract(fromReserve).min(a.walletMicro.max(BigInteger.ZERO));
        BigInteger paid = fromReserve.add(fromWallet);
        BigInteger owed = cost.subtract(paid);
        a.reservedMicro = a.reservedMicro.subtract(fromReserve);
        a.walletMicro = a.walletMicro.subtract(fromWallet);
        MembershipServer.put(session, "reserved_micro", reserved.subtract(fromReserve).toString());
        MembershipServer.put(session, "charged_micro", charged.add(paid).toString());
        if (paid.signum() > 0) {
            if (meter.usage == null) {
                s.billing.recordUsage(a, "CONSUMPTION", "0", "");
                meter.usage = s.billing.usage.get(s.billing.usage.size() - 1);
            }
            MembershipServer.put(meter.usage, "amount_micro", charged.add(paid).negate().toString());
            MembershipServer.put(meter.usage, "description", String.format(Locale.ROOT,
                    "hosted session %s: %.2f s audio, %d tts characters", session.optString("id"),
                    meter.audioBytes / 32000.0, meter.characters));
        }
        if (owed.signum() == 0) {
            return null;
        }
        // The units behind the owed part: ceil(owed * denominator / numerator), at most those of this event.
        BigInteger numerator = new BigInteger(price.optString("numerator"));
        long owedUnits = owed.multiply(new BigInteger(price.optString("denominator"))).add(numerator).subtract(BigInteger.ONE)
                .divide(numerator).min(BigInteger.valueOf(units)).longValue();
        tail(a, session, link.component.optString("model"), item, price, owedUnits, owed);
        s.hosted.stop(a, session);
        return owed.equals(cost.subtract(within)) ? "The session reached its maximum charge." : "The wallet can't cover the session.";
    }

    /** Adds to the session's pending tail charge (one per session), made on first need. */
    private void tail(Account a, JSONObject session, String model, String item, JSONObject price, long units, BigInteger owed) {
        JSONObject charge = null;
        for (JSONObject c : s.hosted.tailCharges) {
            if (c.optString("session_id").equals(session.optString("id")) && c.optString("state").equals("PENDING_CONFIRMATION")) {
                charge = c;
            }
        }
        if (charge == null) {
            charge = MembershipServer.obj("id", MembershipServer.uuid(), "account_id", a.id, "session_id", session.optString("id"),
                    "model", model, "state", "PENDING_CONFIRMATION", "due_micro", "0", "paid_micro", "0", "remaining_micro", "0",
                    "items", new JSONArray(), "created_at", Instant.now().toString(), "confirmed_at", null,
                    "confirmed_amount_micro", null, "cursor", String.valueOf(s.hosted.tailCharges.size() + 1));
            s.hosted.tailCharges.add(charge);
        }
        MembershipServer.put(charge, "due_micro", new BigInteger(charge.optString("due_micro")).add(owed).toString());
        MembershipServer.put(charge, "remaining_micro", new BigInteger(charge.optString("remaining_micro")).add(owed).toString());
        JSONObject line = Billing.find(charge.optJSONArray("items"), "item", item);
        if (line == null) {
            line = MembershipServer.obj("item", item, "delta_units", "0", "unit", item.endsWith("token") ? "token" : "character",
                    "official", price);
            charge.optJSONArray("items").put(line);
        }
        MembershipServer.put(line, "delta_units", String.valueOf(Long.parseLong(line.optString("delta_units")) + units));
    }

    /** Ends sockets whose setup took too long, or whose session or connection is no longer live. */
    private void watch() {
        for (Link link : links) {
            String why = null;
            String code = "HOSTED_SESSION_ENDED";
            if (!link.authed) {
                if (System.currentTimeMillis() - link.openedAt > SETUP_MS) {
                    code = "GATEWAY_SETUP_TIMEOUT";
                    why = "No hosted.auth within " + SETUP_MS / 1000 + " s.";
                }
            } else {
                synchronized (s) {
                    s.hosted.current(link.account);
                    if (!link.session.optString("state").equals("ACTIVE")) {
                        why = "The hosted session is " + link.session.optString("state") + ".";
                    } else if (!link.connection.optString("state").equals("ACTIVE")) {
                        why = "The connection was replaced.";
                    }
                }
            }
            if (why != null) {
                end(link, code, why, code.equals("GATEWAY_SETUP_TIMEOUT") ? 1008 : 1000);
            }
        }
    }

    /** Sends an error event and closes the socket, once. */
    private void end(Link link, String code, String message, int closeCode) {
        synchronized (link) {
            if (link.ended) {
                return;
            }
            link.ended = true;
        }
        JSONObject error = MembershipServer.obj("type", "error", "event_id", "gw_" + MembershipServer.uuid(),
                "error", MembershipServer.obj("type", "invalid_request_error", "code", code, "message", message));
        try {
            link.conn.sendText(error.toString());
        } catch (IOException ignored) {
            // Already gone.
        }
        link.conn.close(closeCode, code);
    }
}
