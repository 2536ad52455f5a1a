package unnamed;

import com.dorneto.livetranslator.SessionService;

/**
 * Hands each comment from the chat socket to the main thread, tagged with the chat generation,
 * the auth epoch and the room it came from, so a stale comment is dropped there.
 */
public final class ChatListener implements CommentListener {
    public final SessionService service;
    public final long generation;
    public final long epoch;

    public ChatListener(SessionService service, long generation, long epoch) {
        this.service = service;
        this.generation = generation;
        this.epoch = epoch;
    }

    @Override
    public void accept(CommentEvent comment) {
        ReconnectingSession client = service.chatClient;
        String roomId = client == null ? "" : client.getRoomId();
        service.mainHandler.post(new TaskRunnable(service, generation, epoch, roomId, comment, 4));
    }
}
