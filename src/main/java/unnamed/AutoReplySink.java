package unnamed;

import com.dorneto.livetranslator.SessionService;

/** Takes the generated reply for one auto-reply decision. */
public final class AutoReplySink {
    public final SessionService service;
    public final AutoReplyDecision decision;

    public AutoReplySink(SessionService service, AutoReplyDecision decision) {
        this.service = service;
        this.decision = decision;
    }
}
