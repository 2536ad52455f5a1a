package unnamed;

import com.dorneto.livetranslator.SessionService;

/**
 * Takes the translation of one live comment. It keeps the comment generation, auth epoch, chat
 * generation and room of the request, so a result that arrives after a reset can be told apart.
 */
public final class CommentTranslationSink {
    public final SessionService service;
    public final long generation;
    public final long epoch;
    public final long chatGeneration;
    public final String roomId;

    public CommentTranslationSink(SessionService service, long generation, long epoch, long chatGeneration, String roomId) {
        this.service = service;
        this.generation = generation;
        this.epoch = epoch;
        this.chatGeneration = chatGeneration;
        this.roomId = roomId;
    }
}
