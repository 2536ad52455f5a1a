package unnamed;

import com.dorneto.livetranslator.SessionService;

/** Receives the live chat room's events for the service; socket is the room's open connection. */
public final class ChatEventSink {
    public final SessionService service;
    public volatile WebSocketConnection socket;

    public ChatEventSink(SessionService service) {
        this.service = service;
    }
}
