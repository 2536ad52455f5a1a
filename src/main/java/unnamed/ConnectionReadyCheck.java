/*
 * Answers whether the session service can still act for one entitlement by combining the
 * connection state with the auto-reply engine's isCurrent check.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

import java.util.function.BooleanSupplier;

public final class ConnectionReadyCheck
        implements BooleanSupplier {
    public final SessionService service;
    public final Entitlement target;

    public ConnectionReadyCheck(SessionService sessionService, Entitlement entitlement) {
        this.service = sessionService;
        this.target = entitlement;
    }

    @Override
    public boolean getAsBoolean() {
        SessionService sessionService = this.service;
        Entitlement entitlement = this.target;
        ReconnectingSession reconnectingSession = sessionService.chatClient;
        // Returns false when the service is destroyed, has no chat client, or the client's state
        // is not 3. Only otherwise is isCurrent asked, using the account key and room id read at
        // call time.
        if (!sessionService.destroyed && reconnectingSession != null && reconnectingSession.getConnectionState() == 3) {
            return sessionService.autoReplyEngine.isCurrent(entitlement, sessionService.accountKey(), reconnectingSession.getRoomId());
        }
        return false;
    }
}
