package unnamed;

/**
 * Receives each comment the chat socket accepts.
 */
public interface CommentListener {
    void accept(CommentEvent comment);
}
