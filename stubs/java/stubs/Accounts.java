package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.spec.KeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

import stubs.MembershipServer.Account;
import stubs.MembershipServer.Challenge;
import stubs.MembershipServer.Fail;
import stubs.MembershipServer.Reply;
import stubs.MembershipServer.Req;
import stubs.MembershipServer.Session;

/**
 * Accounts: login and logout, verification codes, registration, password reset, agreements,
 * profile, email binding and cancellation.
 */
final class Accounts {
    static final String PHONE = "1[3-9][0-9]{9}";
    static final String EMAIL = "[^@\\s]{1,64}@[^@\\s]+\\.[^@\\s]+";
    static final int ITERATIONS = 120000;
    static final int MAX_LOGIN_FAILURES = 5;
    static final Duration LOCK = Duration.ofMinutes(15);
    static final Duration CODE_LIFETIME = Duration.ofMinutes(10);
    static final Duration CODE_COOLDOWN = Duration.ofSeconds(60);
    static final int CODES_PER_HOUR = 5;
    static final int CODE_ATTEMPTS = 5;

    final MembershipServer s;

    Accounts(MembershipServer s) {
        this.s = s;
    }

    Reply route(Req r) {
        if (r.is("POST", "api/v1/auth/login")) {
            return login(r);
        }
        if (r.is("POST", "api/v1/auth/logout")) {
            s.auth(r);
            s.sessions.get(r.bearer()).state = "REVOKED";
            return Reply.ok(MembershipServer.obj("logged_out", true));
        }
        if (r.is("POST", "api/v1/auth/verification-codes")) {
            return sendCode(r);
        }
        if (r.is("POST", "api/v1/auth/register")) {
            return register(r);
        }
        if (r.is("POST", "api/v1/auth/password/reset")) {
            return reset(r);
        }
        if (r.is("GET", "api/v1/agreements")) {
            String base = "https://" + r.headers.getFirst("Host") + "/legal/";
            return Reply.ok(MembershipServer.obj("user_agreement_version", s.userAgreementVersion,
                    "user_agreement_url", base + "user-agreement", "privacy_policy_version", s.privacyPolicyVersion,
                    "privacy_policy_url", base + "privacy-policy"));
        }
        if (r.is("GET", "api/v1/account/profile")) {
            return Reply.ok(profile(s.auth(r)));
        }
        if (r.is("POST", "api/v1/account/email")) {
            return bindEmail(r);
        }
        if (r.is("POST", "api/v1/account/cancel")) {
            return cancel(r);
        }
        return null;
    }

    JSONObject profile(Account a) {
        return MembershipServer.obj("account_id", a.id, "phone", a.phone, "email", a.email, "status", a.status,
                "created_at", a.createdAt.toString());
    }

    private Reply login(Req r) {
        String name = r.str("account");
        String password = r.str("password");
        String installation = r.str("installation_id");
        Account a = s.findAccount(name);
        Instant now = Instant.now();
        if (a != null && now.isBefore(a.lockedUntil)) {
            throw new Fail(429, "LOGIN_TEMPORARILY_LOCKED");
        }
        if (a == null || !matches(a, password)) {
            if (a != null && ++a.failedLogins >= MAX_LOGIN_FAILURES) {
                a.failedLogins = 0;
                a.lockedUntil = now.plus(LOCK);
            }
            throw new Fail(401, "INVALID_CREDENTIALS");
        }
        a.failedLogins = 0;
        Session session = new Session();
        session.token = s.token();
        session.accountId = a.id;
        session.installationId = installation;
        session.expiresAt = now.plus(s.sessionLifetime);
        // One login per account: a newer login replaces the older ones.
        s.endSessions(a.id, "REPLACED", null);
        s.sessions.put(session.token, session);
        return Reply.ok(MembershipServer.obj("account_id", a.id, "access_token", session.token, "token_type", "Bearer",
                "expires_at", session.expiresAt.toString()));
    }

    private Reply sendCode(Req r) {
        String target = MembershipServer.normalizeTarget(r.str("target"));
        String channel = r.str("channel");
        String purpose = r.str("purpose");
        if (!(channel.equals("SMS") && target.matches(PHONE)) && !(channel.equals("EMAIL") && target.matches(EMAIL) && target.length() <= 254)) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        Account owner = s.findAccount(target);
        String accountId = null;
        switch (purpose) {
            case "REGISTER":
                if (!channel.equals("SMS")) {
                    throw new Fail(400, "INVALID_REQUEST");
                }
                if (owner != null) {
                    throw new Fail(409, "ACCOUNT_EXISTS");
                }
                break;
            case "RESET_PASSWORD":
                accountId = owner == null ? null : owner.id;
                break;
            case "BIND_EMAIL": {
                Account a = s.auth(r);
                if (!channel.equals("EMAIL")) {
                    throw new Fail(400, "INVALID_REQUEST");
                }
                if (a.email != null) {
                    throw new Fail(409, "EMAIL_ALREADY_BOUND");
                }
                if (owner != null) {
                    throw new Fail(409, "EMAIL_IN_USE");
                }
                accountId = a.id;
                break;
            }
            case "CANCEL_ACCOUNT": {
                Account a = s.auth(r);
                if (!target.equals(channel.equals("SMS") ? a.phone : a.email)) {
                    throw new Fail(400, "INVALID_REQUEST");
                }
                accountId = a.id;
                break;
            }
            default:
                throw new Fail(400, "INVALID_REQUEST");
        }
        Instant now = Instant.now();
        List<Instant> sends = s.codeSends.computeIfAbsent(purpose + ":" + target, k -> new ArrayList<>());
        sends.removeIf(t -> t.isBefore(now.minus(Duration.ofHours(1))));
        if (!sends.isEmpty() && now.isBefore(sends.get(sends.size() - 1).plus(CODE_COOLDOWN))) {
            throw new Fail(429, "VERIFICATION_COOLDOWN");
        }
        if (sends.size() >= CODES_PER_HOUR) {
            throw new Fail(429, "VERIFICATION_RATE_LIMITED");
        }
        sends.add(now);
        Challenge c = new Challenge();
        c.id = MembershipServer.uuid();
        c.target = target;
        c.channel = channel;
        c.purpose = purpose;
        c.code = String.format("%06d", s.random.nextInt(1000000));
        c.accountId = accountId;
        c.expiresAt = now.plus(CODE_LIFETIME);
        s.challenges.put(c.id, c);
        if (purpose.equals("RESET_PASSWORD") && owner == null) {
            // Same answer as for a known account, so the reply tells nothing; no code goes out.
            System.out.println("[membership-stub] " + channel + " to " + target + ": no account, nothing sent (RESET_PASSWORD)");
        } else {
            s.deliver(channel, target, purpose, c.code);
        }
        return Reply.ok(MembershipServer.obj("challenge_id", c.id, "channel", channel, "purpose", purpose,
                "expires_at", c.expiresAt.toString(), "resend_after_seconds", CODE_COOLDOWN.getSeconds()));
    }

    /** Uses up the challenge when the code is right; anything wrong is VERIFICATION_INVALID. */
    private void verify(String challengeId, String code, String target, String purpose, String accountId) {
        Challenge c = s.challenges.get(challengeId);
        if (c == null || c.used || !c.purpose.equals(purpose) || !c.target.equals(MembershipServer.normalizeTarget(target))
                || (accountId != null && !accountId.equals(c.accountId)) || !Instant.now().isBefore(c.expiresAt)
                || c.attempts >= CODE_ATTEMPTS) {
            throw new Fail(400, "VERIFICATION_INVALID");
        }
        if (!MessageDigest.isEqual(c.code.getBytes(StandardCharsets.UTF_8), code.getBytes(StandardCharsets.UTF_8))) {
            c.attempts++;
            throw new Fail(400, "VERIFICATION_INVALID");
        }
        c.used = true;
        // Other open challenges for the same target and purpose end with it.
        for (Iterator<Challenge> it = s.challenges.values().iterator(); it.hasNext(); ) {
            Challenge other = it.next();
            if (other != c && other.target.equals(c.target) && other.purpose.equals(c.purpose)) {
                it.remove();
            }
        }
    }

    private static void checkPassword(String password) {
        if (password.length() < 8 || password.length() > 64 || !password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*")) {
            throw new Fail(400, "INVALID_PASSWORD");
        }
    }

    private Reply register(Req r) {
        String phone = r.str("phone");
        String password = r.str("password");
        String challengeId = r.str("challenge_id");
        String code = r.str("code");
        JSONObject agreements = r.json().optJSONObject("agreements");
        if (!phone.matches(PHONE) || !code.matches("[0-9]{6}")) {
            throw new Fail(400, "INVALID_REQUEST");
        }
        checkPassword(password);
        if (agreements == null || !agreements.optBoolean("user_agreement_accepted") || !agreements.optBoolean("privacy_policy_accepted")) {
            throw new Fail(400, "AGREEMENT_REQUIRED");
        }
        if (!s.userAgreementVersion.equals(agreements.optString("user_agreement_version"))
                || !s.privacyPolicyVersion.equals(agreements.optString("privacy_policy_version"))) {
            throw new Fail(409, "AGREEMENT_VERSION_MISMATCH");
        }
        if (s.findAccount(phone) != null) {
            throw new Fail(409, "ACCOUNT_EXISTS");
        }
        verify(challengeId, code, phone, "REGISTER", null);
        Account a = new Account();
        a.id = MembershipServer.uuid();
        a.phone = phone;
        a.createdAt = Instant.now();
        setPassword(a, password);
        s.accounts.put(a.id, a);
        return Reply.created(MembershipServer.obj("account_id", a.id, "phone", a.phone, "status", a.status,
                "user_agreement_version", s.userAgreementVersion, "privacy_policy_version", s.privacyPolicyVersion));
    }

    private Reply reset(Req r) {
        String account = r.str("account");
        String channel = r.str("channel");
        String challengeId = r.str("challenge_id");
        String code = r.str("code");
        String password = r.str("new_password");
        checkPassword(password);
        Challenge c = s.challenges.get(challengeId);
        Account a = s.findAccount(account);
        if (a == null || c == null || !c.channel.equals(channel)) {
            throw new Fail(400, "VERIFICATION_INVALID");
        }
        verify(challengeId, code, account, "RESET_PASSWORD", a.id);
        setPassword(a, password);
        a.failedLogins = 0;
        a.lockedUntil = Instant.EPOCH;
        s.endSessions(a.id, "REVOKED", null);
        return Reply.ok(MembershipServer.obj("reset", true, "account_id", a.id));
    }

    private Reply bindEmail(Req r) {
        Account a = s.auth(r);
        String email = MembershipServer.normalizeTarget(r.str("email"));
        String challengeId = r.str("challenge_id");
        String code = r.str("code");
        String password = r.str("password");
        if (!matches(a, password)) {
            throw new Fail(401, "INVALID_CREDENTIALS");
        }
        if (a.email != null) {
            throw new Fail(409, "EMAIL_ALREADY_BOUND");
        }
        if (s.findAccount(email) != null) {
            throw new Fail(409, "EMAIL_IN_USE");
        }
        verify(challengeId, code, email, "BIND_EMAIL", a.id);
        a.email = email;
        return Reply.ok(profile(a));
    }

    private Reply cancel(Req r) {
        Account a = s.auth(r);
        String password = r.str("password");
        String challengeId = r.str("challenge_id");
        String code = r.str("code");
        String channel = r.str("channel");
        if (!matches(a, password)) {
            throw new Fail(401, "INVALID_CREDENTIALS");
        }
        String target = channel.equals("SMS") ? a.phone : channel.equals("EMAIL") ? a.email : null;
        if (target == null) {
            throw new Fail(400, "VERIFICATION_INVALID");
        }
        // Checked before the code is used up, so a blocked request can be repeated later.
        if (s.membershipActive(a) || s.billing.blocksCancellation(a) || s.hosted.blocksCancellation(a)) {
            throw new Fail(409, "ACCOUNT_CANCELLATION_BLOCKED");
        }
        verify(challengeId, code, target, "CANCEL_ACCOUNT", a.id);
        a.status = "CANCELLED";
        // The phone and email are free again; the account's tokens now answer ACCOUNT_CANCELLED.
        a.phone = null;
        a.email = null;
        return Reply.ok(MembershipServer.obj("account_id", a.id, "status", a.status, "cancelled_at", Instant.now().toString()));
    }

    private void setPassword(Account a, String password) {
        a.salt = new byte[16];
        s.random.nextBytes(a.salt);
        a.hash = pbkdf2(password, a.salt);
    }

    private static boolean matches(Account a, String password) {
        return MessageDigest.isEqual(a.hash, pbkdf2(password, a.salt));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
