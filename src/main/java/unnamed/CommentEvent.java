package unnamed;

/**
 * One public-chat comment as received: event id, the viewer's user id, unique id and nickname, and
 * the text.
 */
public final class CommentEvent {
    public final String eventId;
    public final String userId;
    public final String uniqueId;
    public final String nickname;
    public final String text;

    public CommentEvent(String eventId, String userId, String uniqueId, String nickname, String text) {
        this.eventId = eventId;
        this.userId = userId;
        this.uniqueId = uniqueId;
        this.nickname = nickname;
        this.text = text;
    }
}
