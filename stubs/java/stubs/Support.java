/*
 * Keeps support tickets in memory for accounts that MembershipServer authenticates, and answers
 * the ticket routes: route matches the method and path, returns null for any other path, and
 * reports errors by throwing Fail with a status and an error code.
 */
package stubs;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.MembershipServer.Account;
import stubs.MembershipServer.Fail;
import stubs.MembershipServer.Reply;
import stubs.MembershipServer.Req;

/** Support tickets with messages and image attachments. */
final class Support {
    static final String[] CATEGORIES = {"PAYMENT_MEMBERSHIP", "ACCOUNT_LOGIN", "TRANSLATION_API", "FEATURE", "OTHER"};
    static final int MAX_OPEN = 3;
    static final int MAX_PER_DAY = 10;
    static final int MAX_ATTACHMENTS = 3;
    static final int MAX_ATTACHMENT_BYTES = 5 * 1024 * 1024;
    static final int MAX_TEXT = 2000;

    final MembershipServer s;
    final List<Ticket> tickets = new ArrayList<>();
    int ticketCounter = 10000;

    static final class Ticket {
        String id;
        String ticketNo;
        String accountId;
        String category;
        /** PENDING when opened; CLOSED at the end (support staff would move it through PROCESSING/WAITING_USER). */
        String status = "PENDING";
        Instant createdAt;
        Instant updatedAt;
        final JSONArray messages = new JSONArray();
        final List<Attachment> attachments = new ArrayList<>();
    }

    static final class Attachment {
        String id;
        String mediaType;
        byte[] bytes;
        Instant createdAt;
    }

    Support(MembershipServer s) {
        this.s = s;
    }

    Reply route(Req r) {
        if (r.is("GET", "api/v1/tickets")) {
            Account a = s.auth(r);
            JSONArray list = new JSONArray();
            for (Ticket t : MembershipServer.newestFirst(tickets, Integer.MAX_VALUE)) {
                if (t.accountId.equals(a.id) && list.length() < 100) {
                    list.put(summary(t));
                }
            }
            return Reply.ok(MembershipServer.obj("tickets", list));
        }
        if (r.is("POST", "api/v1/tickets")) {
            return create(s.auth(r), r);
        }
        if (r.is("GET", "api/v1/tickets/*")) {
            return Reply.ok(detail(ticket(s.auth(r), r.seg[3])));
        }
        if (r.is("POST", "api/v1/tickets/*/messages")) {
            Ticket t = ticket(s.auth(r), r.seg[3]);
            String text = text(r);
            open(t);
            addMessage(t, "USER", text);
            return Reply.ok(detail(t));
        }
        if (r.is("POST", "api/v1/tickets/*/close")) {
            Ticket t = ticket(s.auth(r), r.seg[3]);
            open(t);
            t.status = "CLOSED";
            t.updatedAt = Instant.now();
            return Reply.ok(detail(t));
        }
        if (r.is("POST", "api/v1/tickets/*/attachments")) {
            return attach(ticket(s.auth(r), r.seg[3]), r);
        }
        if (r.is("GET", "api/v1/tickets/*/attachments/*")) {
            Ticket t = ticket(s.auth(r), r.seg[3]);
            for (Attachment at : t.attachments) {
                if (at.id.equals(r.seg[5])) {
                    return new Reply(200, at.mediaType, at.bytes);
                }
            }
            throw new Fail(404, "TICKET_ATTACHMENT_NOT_FOUND");
        }
        return null;
    }

    private Reply create(Account a, Req r) {
        String category = r.str("category");
        String text = text(r);
        if (!Arrays.asList(CATEGORIES).contains(category)) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        int open = 0;
        int today = 0;
        Instant dayAgo = Instant.now().minus(Duration.ofDays(1));
        for (Ticket t : tickets) {
            if (t.accountId.equals(a.id)) {
                open += t.status.equals("CLOSED") ? 0 : 1;
                today += t.createdAt.isAfter(dayAgo) ? 1 : 0;
            }
        }
        if (open >= MAX_OPEN) {
            throw new Fail(409, "TICKET_OPEN_LIMIT");
        }
        if (today >= MAX_PER_DAY) {
            throw new Fail(429, "TICKET_CREATE_LIMIT");
        }
        Ticket t = new Ticket();
        t.id = MembershipServer.uuid();
        t.ticketNo = "T" + (++ticketCounter);
        t.accountId = a.id;
        t.category = category;
        t.createdAt = Instant.now();
        addMessage(t, "USER", text);
        tickets.add(t);
        return Reply.created(detail(t));
    }

    private Reply attach(Ticket t, Req r) {
        open(t);
        byte[] bytes = r.body;
        String type = r.contentType;
        if (!type.equals(sniff(bytes)) || bytes.length > MAX_ATTACHMENT_BYTES) {
            throw new Fail(400, "TICKET_ATTACHMENT_INVALID");
        }
        if (t.attachments.size() >= MAX_ATTACHMENTS) {
            throw new Fail(409, "TICKET_ATTACHMENT_LIMIT");
        }
        Attachment at = new Attachment();
        at.id = MembershipServer.uuid();
        at.mediaType = type;
        at.bytes = bytes;
        at.createdAt = Instant.now();
        t.attachments.add(at);
        t.updatedAt = at.createdAt;
        return Reply.created(detail(t));
    }

    /** The image type the bytes really are: JPEG, PNG or WebP, else "". */
    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return "image/webp";
        }
        return "";
    }

    private static String text(Req r) {
        String text = r.str("text").trim();
        if (text.isEmpty() || text.length() > MAX_TEXT) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        return text;
    }

    private static void open(Ticket t) {
        if (t.status.equals("CLOSED")) {
            throw new Fail(409, "TICKET_CLOSED");
        }
    }

    private static void addMessage(Ticket t, String author, String text) {
        t.updatedAt = Instant.now();
        t.messages.put(MembershipServer.obj("id", MembershipServer.uuid(), "sender_type", author, "body", text,
                "created_at", t.updatedAt.toString()));
    }

    private Ticket ticket(Account a, String id) {
        for (Ticket t : tickets) {
            if (t.id.equals(id) && t.accountId.equals(a.id)) {
                return t;
            }
        }
        throw new Fail(404, "TICKET_NOT_FOUND");
    }

    private static JSONObject summary(Ticket t) {
        String first = t.messages.optJSONObject(0).optString("body");
        return MembershipServer.obj("id", t.id, "ticket_no", t.ticketNo, "status", t.status, "category", t.category,
                "summary", first.length() > 80 ? first.substring(0, 80) : first, "created_at", t.createdAt.toString(),
                "updated_at", t.updatedAt.toString());
    }

    private static JSONObject detail(Ticket t) {
        JSONObject json = summary(t);
        JSONArray attachments = new JSONArray();
        for (Attachment at : t.attachments) {
            attachments.put(MembershipServer.obj("id", at.id, "media_type", at.mediaType, "size_bytes", at.bytes.length,
                    "created_at", at.createdAt.toString()));
        }
        MembershipServer.put(json, "messages", t.messages);
        MembershipServer.put(json, "attachments", attachments);
        return json;
    }
}
