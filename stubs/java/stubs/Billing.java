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
 * Membership status and leases, wallet, plans, packages, orders, refunds and usage.
 * Payment is a billing service that is not rebuilt: an order stays PENDING until it expires and
 * is never paid, so refunds find nothing refundable.
 */
final class Billing {
    static final Duration ORDER_LIFETIME = Duration.ofMinutes(30);
    static final Duration LEASE_TIMEOUT = Duration.ofSeconds(60);
    static final Duration GRACE = Duration.ofMinutes(2);
    static final String[] PROVIDERS = {"WECHAT", "ALIPAY"};
    static final String[] REASONS = {"DUPLICATE_PAYMENT", "PAID_NOT_ACTIVATED", "SOFTWARE_UNUSABLE", "PERSONAL_REASON", "OTHER"};

    final MembershipServer s;
    final List<Order> orders = new ArrayList<>();
    final List<Refund> refunds = new ArrayList<>();
    final List<Lease> leases = new ArrayList<>();
    final List<JSONObject> usage = new ArrayList<>();
    final JSONArray plans = new JSONArray();
    final JSONArray packages = new JSONArray();
    int orderCounter = 1000;
    long usageCounter;

    /** A plan order (kind PLAN) or a model package order (kind PACKAGE). */
    static final class Order {
        String id;
        String orderNo;
        String accountId;
        String kind;
        String item;
        String itemName;
        String clientRequestId;
        String provider;
        String status = "PENDING";
        long amountCents;
        String creditMicro = "0";
        int membershipDays;
        long modelPaidCents;
        long membershipPaidCents;
        Instant createdAt;
        Instant expiresAt;
        Instant paidAt;
        /** The payment provider's QR text, or null for the stand-in's own unpayable one. */
        String qrContent;
    }

    /** A refund request: kind MEMBERSHIP (/refunds), WALLET (/model-refunds) or MODEL_MEMBERSHIP; under REVIEW until withdrawn. */
    static final class Refund {
        String id;
        String accountId;
        String kind;
        String clientRequestId;
        String orderId;
        String orderNo;
        String reasonCode;
        String status = "REVIEW";
        long requestedCents;
        String amountMicro;
        Instant requestedAt;
    }

    /** A membership lease of a running translation session. */
    static final class Lease {
        String id;
        String accountId;
        String state = "ACTIVE";
        Instant lastSeen;
    }

    /** The payment providers as the client reads them: {code, available}. */
    static JSONArray providers() {
        JSONArray list = new JSONArray();
        for (String code : PROVIDERS) {
            list.put(MembershipServer.obj("code", code, "available", true));
        }
        return list;
    }

    Billing(MembershipServer s) {
        this.s = s;
        plans.put(MembershipServer.obj("code", "MONTHLY", "display_name", "月度会员", "price_cents", 3900, "duration_days", 30, "enabled", true));
        plans.put(MembershipServer.obj("code", "ANNUAL", "display_name", "年度会员", "price_cents", 39900, "duration_days", 365, "enabled", true));
        packages.put(MembershipServer.obj("id", "pkg_small", "name", "模型余额 50 元", "price_cents", 5000,
                "credit_micro", "50000000", "membership_days", 0, "model_paid_cents", 5000, "membership_paid_cents", 0));
        packages.put(MembershipServer.obj("id", "pkg_bundle", "name", "模型余额 100 元 + 30 天会员", "price_cents", 12900,
                "credit_micro", "100000000", "membership_days", 30, "model_paid_cents", 10000, "membership_paid_cents", 2900));
    }

    Reply route(Req r) {
        if (r.is("GET", "api/v1/membership")) {
            return Reply.ok(s.membershipJson(s.auth(r)));
        }
        if (r.is("POST", "api/v1/membership/leases")) {
            Account a = s.auth(r);
            Lease lease = openLease(a);
            return Reply.created(MembershipServer.obj("id", lease.id, "state", lease.state, "membership", s.membershipJson(a)));
        }
        if (r.is("POST", "api/v1/membership/leases/*/heartbeat")) {
            return heartbeat(s.auth(r), r.seg[4]);
        }
        if (r.is("POST", "api/v1/membership/leases/*/release")) {
            Lease lease = lease(s.auth(r), r.seg[4]);
            lease.state = "RELEASED";
            return Reply.ok(MembershipServer.obj("id", lease.id, "state", lease.state));
        }
        if (r.is("GET", "api/v1/model-wallet")) {
            Account a = s.auth(r);
            return Reply.ok(MembershipServer.obj("available_micro", a.walletMicro.toString(), "reserved_micro",
                    a.reservedMicro.toString(), "currency", "CNY",
                    // The balance page (PaymentPanelUpdater kind 1) reads these three too.
                    "balance_micro", a.walletMicro.add(a.reservedMicro).toString(), "held_micro", a.reservedMicro.toString(),
                    "refund_locked_micro", "0"));
        }
        if (r.is("GET", "api/v1/plans")) {
            s.auth(r);
            String base = "https://" + r.headers.getFirst("Host") + "/legal/";
            return Reply.ok(MembershipServer.obj("plans", plans, "membership_agreement_version", s.membershipAgreementVersion,
                    "membership_agreement_url", base + "membership-agreement", "payment_providers", providers()));
        }
        if (r.is("GET", "api/v1/model-packages")) {
            s.auth(r);
            String base = "https://" + r.headers.getFirst("Host") + "/legal/";
            return Reply.ok(MembershipServer.obj("packages", packages, "agreement", MembershipServer.obj("version",
                    s.modelAgreementVersion, "sourceUrl", base + "model-agreement"), "payment_providers", providers()));
        }
        if (r.is("POST", "api/v1/orders")) {
            return createOrder(s.auth(r), r, "PLAN");
        }
        if (r.is("POST", "api/v1/model-orders")) {
            return createOrder(s.auth(r), r, "PACKAGE");
        }
        if (r.is("GET", "api/v1/orders") || r.is("GET", "api/v1/model-orders")) {
            Account a = s.auth(r);
            String kind = r.seg[2].equals("orders") ? "PLAN" : "PACKAGE";
            JSONArray list = new JSONArray();
            for (Order o : MembershipServer.newestFirst(orders, Integer.MAX_VALUE)) {
                if (o.accountId.equals(a.id) && o.kind.equals(kind) && list.length() < MembershipServer.limit(r, 100, 100)) {
                    list.put(orderJson(o));
                }
            }
            return Reply.ok(MembershipServer.obj("orders", list));
        }
        if (r.is("POST", "api/v1/orders/*/refresh") || r.is("POST", "api/v1/model-orders/*/refresh")) {
            Order o = order(s.auth(r), r.seg[3], r.seg[2].equals("orders") ? "PLAN" : "PACKAGE");
            return Reply.ok(orderJson(o));
        }
        if (r.is("GET", "api/v1/refunds") || r.is("GET", "api/v1/model-refunds") || r.is("GET", "api/v1/model-membership-refunds")) {
            Account a = s.auth(r);
            String kind = refundKind(r.seg[2]);
            JSONArray list = new JSONArray();
            for (Refund f : MembershipServer.newestFirst(refunds, Integer.MAX_VALUE)) {
                if (f.accountId.equals(a.id) && f.kind.equals(kind) && list.length() < MembershipServer.limit(r, 50, 100)) {
                    list.put(refundJson(f));
                }
            }
            return Reply.ok(MembershipServer.obj("refunds", list));
        }
        if (r.is("POST", "api/v1/refunds/preview") || r.is("POST", "api/v1/model-refunds/preview")
                || r.is("POST", "api/v1/model-membership-refunds/preview")) {
            return refund(s.auth(r), r, refundKind(r.seg[2]), false);
        }
        if (r.is("POST", "api/v1/refunds") || r.is("POST", "api/v1/model-refunds") || r.is("POST", "api/v1/model-membership-refunds")) {
            return refund(s.auth(r), r, refundKind(r.seg[2]), true);
        }
        if (r.is("POST", "api/v1/refunds/*/withdraw") || r.is("POST", "api/v1/model-refunds/*/withdraw")
                || r.is("POST", "api/v1/model-membership-refunds/*/withdraw")) {
            Account a = s.auth(r);
            String kind = refundKind(r.seg[2]);
            for (Refund f : refunds) {
                if (f.id.equals(r.seg[3]) && f.accountId.equals(a.id) && f.kind.equals(kind)) {
                    if (!f.status.equals("REVIEW")) {
                        throw new Fail(409, "REFUND_NOT_WITHDRAWABLE");
                    }
                    f.status = "WITHDRAWN";
                    if (f.kind.equals("WALLET")) {
                        // The credit held for the refund goes back to the wallet.
                        a.walletMicro = a.walletMicro.add(new BigInteger(f.amountMicro));
                    }
                    return Reply.ok(refundJson(f));
                }
            }
            throw new Fail(404, "REFUND_NOT_FOUND");
        }
        if (r.is("GET", "api/v1/model-usage")) {
            return usage(s.auth(r), r);
        }
        return null;
    }

    // ---- leases ----

    Lease openLease(Account a) {
        if (!s.membershipActive(a)) {
            throw new Fail(403, "MEMBERSHIP_REQUIRED");
        }
        Lease lease = new Lease();
        lease.id = MembershipServer.uuid();
        lease.accountId = a.id;
        lease.lastSeen = Instant.now();
        leases.add(lease);
        return lease;
    }

    Lease lease(Account a, String id) {
        for (Lease lease : leases) {
            if (lease.id.equals(id) && lease.accountId.equals(a.id)) {
                return lease;
            }
        }
        throw new Fail(404, "LEASE_NOT_FOUND");
    }

    /** Whether the lease still holds; one not renewed within LEASE_TIMEOUT has expired. */
    static boolean live(Lease lease) {
        if (lease.state.equals("ACTIVE") && Instant.now().isAfter(lease.lastSeen.plus(LEASE_TIMEOUT))) {
            lease.state = "EXPIRED";
        }
        return lease.state.equals("ACTIVE");
    }

    private Reply heartbeat(Account a, String id) {
        Lease lease = lease(a, id);
        Instant now = Instant.now();
        if (!live(lease)) {
            throw new Fail(409, "LEASE_INACTIVE");
        }
        lease.lastSeen = now;
        JSONObject body = MembershipServer.obj("lease_id", lease.id, "membership", s.membershipJson(a));
        if (s.membershipActive(a)) {
            MembershipServer.put(body, "action", "CONTINUE");
        } else if (a.membershipEndsAt != null && now.isBefore(a.membershipEndsAt.plus(GRACE))) {
            // The membership ended during the session: finish within the grace period.
            MembershipServer.put(body, "action", "GRACE");
            MembershipServer.put(body, "stop_at", a.membershipEndsAt.plus(GRACE).toString());
        } else {
            MembershipServer.put(body, "action", "FINISH_CURRENT_SENTENCE_AND_STOP");
            lease.state = "ENDED";
        }
        return Reply.ok(body);
    }

    // ---- orders ----

    private Reply createOrder(Account a, Req r, String kind) {
        JSONObject body = r.json();
        String requestId = r.str("client_request_id");
        String provider = r.str("payment_provider");
        String item = r.str(kind.equals("PLAN") ? "plan_code" : "package_id");
        if (!requestId.matches("[A-Za-z0-9_-]{8,96}") || !List.of(PROVIDERS).contains(provider)) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        if (!Boolean.TRUE.equals(body.opt("agreement_accepted"))) {
            throw new Fail(400, "AGREEMENT_REQUIRED");
        }
        String version = kind.equals("PLAN") ? s.membershipAgreementVersion : s.modelAgreementVersion;
        if (!version.equals(body.optString("agreement_version"))) {
            throw new Fail(409, "AGREEMENT_VERSION_MISMATCH");
        }
        JSONObject offer = find(kind.equals("PLAN") ? plans : packages, kind.equals("PLAN") ? "code" : "id", item);
        if (offer == null) {
            throw new Fail(404, "PLAN_NOT_FOUND");
        }
        for (Order o : orders) {
            if (o.accountId.equals(a.id) && o.clientRequestId.equals(requestId)) {
                // The same request id answers the same order; changed contents are a conflict.
                if (!o.kind.equals(kind) || !o.item.equals(item) || !o.provider.equals(provider)) {
                    throw new Fail(409, "ORDER_IDEMPOTENCY_CONFLICT");
                }
                JSONObject json = orderJson(o);
                return Reply.ok(MembershipServer.obj("order", json, "qr_content", json.opt("qr_content")));
            }
        }
        Order o = new Order();
        o.id = MembershipServer.uuid();
        o.orderNo = "SO" + Instant.now().toString().replaceAll("[^0-9]", "").substring(0, 14) + (++orderCounter);
        o.accountId = a.id;
        o.kind = kind;
        o.item = item;
        o.itemName = offer.optString(kind.equals("PLAN") ? "display_name" : "name");
        o.clientRequestId = requestId;
        o.provider = provider;
        o.amountCents = offer.optLong("price_cents");
        o.creditMicro = offer.optString("credit_micro", "0");
        o.membershipDays = kind.equals("PLAN") ? offer.optInt("duration_days") : offer.optInt("membership_days");
        o.modelPaidCents = offer.optLong("model_paid_cents");
        o.membershipPaidCents = offer.optLong("membership_paid_cents");
        o.createdAt = Instant.now();
        o.expiresAt = o.createdAt.plus(ORDER_LIFETIME);
        o.qrContent = s.paymentQrContent;
        orders.add(o);
        JSONObject json = orderJson(o);
        return Reply.created(MembershipServer.obj("order", json, "qr_content", json.opt("qr_content")));
    }

    private Order order(Account a, String id, String kind) {
        for (Order o : orders) {
            if (o.id.equals(id) && o.accountId.equals(a.id) && o.kind.equals(kind)) {
                return o;
            }
        }
        throw new Fail(404, "ORDER_NOT_FOUND");
    }

    private JSONObject orderJson(Order o) {
        if (o.status.equals("PENDING") && !Instant.now().isBefore(o.expiresAt)) {
            o.status = "EXPIRED";
        }
        boolean open = o.status.equals("PENDING");
        JSONObject json = MembershipServer.obj("id", o.id, "order_no", o.orderNo, "status", o.status,
                "client_request_id", o.clientRequestId, "payment_provider", o.provider, "amount_cents", o.amountCents,
                "price_cents", o.amountCents, "created_at", o.createdAt.toString(), "expires_at", o.expiresAt.toString(),
                "paid_at", MembershipServer.time(o.paidAt), "actual_paid_cents", o.paidAt == null ? 0 : o.amountCents,
                "membership_days", o.membershipDays,
                // Not a payable code: there is no payment service behind this stand-in.
                "qr_content", !open ? null : o.qrContent != null ? o.qrContent : "stub-unpaid://" + o.provider.toLowerCase() + "/" + o.orderNo,
                "qr_expires_at", open ? o.expiresAt.toString() : null);
        if (o.kind.equals("PLAN")) {
            MembershipServer.put(json, "plan_code", o.item);
            MembershipServer.put(json, "plan_name", o.itemName);
        } else {
            MembershipServer.put(json, "package_id", o.item);
            MembershipServer.put(json, "name", o.itemName);
            MembershipServer.put(json, "credit_micro", o.creditMicro);
            MembershipServer.put(json, "model_paid_cents", o.modelPaidCents);
            MembershipServer.put(json, "membership_paid_cents", o.membershipPaidCents);
        }
        return json;
    }

    /**
     * The payment of the account's newest open order arrives, as the payment service would report
     * it: the order is PAID, the plan's days (or the package's credit and days) are granted and the
     * payment is recorded. Only the test API (MembershipServer.payLatestOrder) calls this.
     */
    String pay(Account a) {
        for (Order o : MembershipServer.newestFirst(orders, Integer.MAX_VALUE)) {
            orderJson(o);
            if (o.accountId.equals(a.id) && o.status.equals("PENDING")) {
                Instant now = Instant.now();
                o.status = "PAID";
                o.paidAt = now;
                a.walletMicro = a.walletMicro.add(new BigInteger(o.creditMicro));
                if (o.membershipDays > 0) {
                    Instant from = s.membershipActive(a) ? a.membershipEndsAt : now;
                    a.membershipStartsAt = s.membershipActive(a) ? a.membershipStartsAt : now;
                    a.membershipEndsAt = from.plus(Duration.ofDays(o.membershipDays));
                    a.planCode = o.kind.equals("PLAN") ? o.item : a.planCode == null ? "MONTHLY" : a.planCode;
                }
                recordUsage(a, "PAYMENT", o.creditMicro, o.itemName + " " + o.orderNo);
                return o.id;
            }
        }
        throw new IllegalArgumentException("no open order");
    }

    boolean blocksCancellation(Account a) {
        for (Order o : orders) {
            orderJson(o);
            if (o.accountId.equals(a.id) && o.status.equals("PENDING")) {
                return true;
            }
        }
        for (Refund f : refunds) {
            if (f.accountId.equals(a.id) && f.status.equals("REVIEW")) {
                return true;
            }
        }
        return false;
    }

    // ---- refunds ----

    private static String refundKind(String collection) {
        return collection.equals("refunds") ? "MEMBERSHIP" : collection.equals("model-refunds") ? "WALLET" : "MODEL_MEMBERSHIP";
    }

    /** Preview (commit false) or request a refund; only a PAID order can be refunded. */
    private Reply refund(Account a, Req r, String kind, boolean commit) {
        JSONObject body = r.json();
        if (commit && !body.optString("client_request_id").matches("[A-Za-z0-9_-]{8,96}") && !kind.equals("MEMBERSHIP")) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        if (kind.equals("WALLET")) {
            String amount = r.str("amount_micro");
            if (!amount.matches("[1-9][0-9]{0,29}")) {
                throw new Fail(400, "INVALID_REQUEST");
            }
            BigInteger refundable = refundableMicro(a);
            if (new BigInteger(amount).compareTo(refundable) > 0) {
                throw new Fail(409, "REFUND_UNAVAILABLE");
            }
            if (!commit) {
                // The stand-in's packages sell credit at face value: 10000 micro-yuan per cent.
                return Reply.ok(MembershipServer.obj("amount_micro", amount, "refundable_micro", refundable.toString(),
                        "requested_cents", new BigInteger(amount).divide(BigInteger.valueOf(10000)).longValue()));
            }
            Refund f = newRefund(a, kind, body.optString("client_request_id"));
            f.amountMicro = amount;
            a.walletMicro = a.walletMicro.subtract(new BigInteger(amount));
            return Reply.created(refundJson(f));
        }
        String orderId = r.str("order_id");
        String reason = r.str("reason_code");
        if (!List.of(REASONS).contains(reason)) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        Order o = order(a, orderId, kind.equals("MEMBERSHIP") ? "PLAN" : "PACKAGE");
        if (!o.status.equals("PAID") || (kind.equals("MODEL_MEMBERSHIP") && o.membershipDays <= 0)) {
            throw new Fail(409, "REFUND_UNAVAILABLE");
        }
        for (Refund f : refunds) {
            if (orderId.equals(f.orderId) && f.status.equals("REVIEW")) {
                throw new Fail(409, "REFUND_ALREADY_OPEN");
            }
        }
        // A bundle's membership refund covers its membership part only.
        long cents = kind.equals("MODEL_MEMBERSHIP") ? o.membershipPaidCents : o.amountCents;
        if (!commit) {
            return Reply.ok(MembershipServer.obj("order_id", orderId, "reason_code", reason, "requested_cents", cents,
                    "currency", "CNY", "used_days", Duration.between(o.paidAt, Instant.now()).toDays()));
        }
        Refund f = newRefund(a, kind, body.optString("client_request_id", null));
        f.orderId = orderId;
        f.orderNo = o.orderNo;
        f.reasonCode = reason;
        f.requestedCents = cents;
        return Reply.created(refundJson(f));
    }

    /** Credit bought with paid package orders and not yet refunded, at most the wallet balance. */
    private BigInteger refundableMicro(Account a) {
        BigInteger paid = BigInteger.ZERO;
        for (Order o : orders) {
            if (o.accountId.equals(a.id) && o.kind.equals("PACKAGE") && o.status.equals("PAID")) {
                paid = paid.add(new BigInteger(o.creditMicro));
            }
        }
        for (Refund f : refunds) {
            if (f.accountId.equals(a.id) && f.kind.equals("WALLET") && !f.status.equals("WITHDRAWN")) {
                paid = paid.subtract(new BigInteger(f.amountMicro));
            }
        }
        return paid.min(a.walletMicro).max(BigInteger.ZERO);
    }

    private Refund newRefund(Account a, String kind, String requestId) {
        Refund f = new Refund();
        f.id = MembershipServer.uuid();
        f.accountId = a.id;
        f.kind = kind;
        f.clientRequestId = requestId;
        f.requestedAt = Instant.now();
        refunds.add(f);
        return f;
    }

    private static JSONObject refundJson(Refund f) {
        JSONObject json = MembershipServer.obj("id", f.id, "status", f.status, "client_request_id", f.clientRequestId,
                "requested_at", f.requestedAt.toString(), "created_at", f.requestedAt.toString());
        if (f.kind.equals("WALLET")) {
            MembershipServer.put(json, "requested_amount_micro", f.amountMicro);
            MembershipServer.put(json, "allocations", new JSONArray());
        } else {
            MembershipServer.put(json, "order_id", f.orderId);
            MembershipServer.put(json, "order_no", f.orderNo);
            MembershipServer.put(json, "reason_code", f.reasonCode);
            MembershipServer.put(json, "requested_cents", f.requestedCents);
            MembershipServer.put(json, "actual_paid_cents", f.requestedCents);
        }
        return json;
    }

    // ---- usage ----

    /** Records one wallet movement (PAYMENT, CONSUMPTION or REFUND) for the usage list. */
    void recordUsage(Account a, String kind, String amountMicro, String description) {
        // cursor is what the client pages with (before=<cursor of the last row>).
        usage.add(MembershipServer.obj("id", String.valueOf(++usageCounter), "cursor", String.valueOf(usageCounter), "account_id", a.id, "kind", kind,
                "amount_micro", amountMicro, "description", description, "created_at", Instant.now().toString()));
    }

    private Reply usage(Account a, Req r) {
        int limit = MembershipServer.limit(r, 50, 100);
        String before = r.query.get("before");
        if (before != null && !before.matches("[1-9][0-9]{0,17}")) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        JSONArray entries = new JSONArray();
        String next = null;
        for (JSONObject e : MembershipServer.newestFirst(usage, Integer.MAX_VALUE)) {
            long id = Long.parseLong(e.optString("id"));
            if (!e.optString("account_id").equals(a.id) || (before != null && id >= Long.parseLong(before))) {
                continue;
            }
            if (entries.length() == limit) {
                next = entries.optJSONObject(limit - 1).optString("id");
                break;
            }
            entries.put(e);
        }
        return Reply.ok(MembershipServer.obj("entries", entries, "next_before", next));
    }

    static JSONObject find(JSONArray items, String key, String value) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }
}
