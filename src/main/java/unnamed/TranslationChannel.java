package unnamed;

import java.util.concurrent.ScheduledFuture;

/**
 * One hosted connection of a HostedTranslationSession, for the purpose "translation" or "tts".
 * ticket is sent once in the auth message and then blanked.
 */
public final class TranslationChannel {
    public final String purpose;
    public final String model;
    public final ComponentAttempt attempt;
    public String ticket;
    public String messageText = "";
    public WebSocketConnection socket;
    public ScheduledFuture<?> timeoutTask;
    public boolean configured;
    public boolean awaitingTicket;
    public boolean finished;
    public boolean closed;

    public TranslationChannel(HostedTranslationSession session, String purpose, String model, String connectionId, String ticket) {
        this.purpose = purpose;
        this.model = model;
        this.ticket = ticket;
        this.attempt = new ComponentAttempt(purpose, connectionId, session.config);
    }
}
