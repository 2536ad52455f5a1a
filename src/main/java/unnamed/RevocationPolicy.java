package unnamed;

import java.util.Set;

/**
 * Decides whether a membership error ends the local login: the server must have rejected the
 * session itself, and the failed request must belong to the login still in place (same auth
 * epoch and access token), so an answer to an older login never signs out a newer one.
 */
public final class RevocationPolicy {
    public static final Set<String> REVOKING_CODES = Set.of("SESSION_REVOKED", "SESSION_REPLACED", "SESSION_EXPIRED",
            "SESSION_INVALID", "MEMBERSHIP_SESSION_REQUIRED", "ACCOUNT_CANCELLED", "ACCOUNT_NOT_FOUND");

    public static boolean isRevoked(String code, long requestEpoch, String requestToken, long authEpoch, String currentToken) {
        return REVOKING_CODES.contains(code) && requestEpoch == authEpoch && requestToken != null
                && !requestToken.isEmpty() && requestToken.equals(currentToken);
    }
}
