package unnamed;

/**
 * A job that is finishing: the list of its handlers, which a child's failure handler marks before
 * the job waits on its next child.
 */
public final class RequestHolder {
    public final ActiveItem sender;

    public RequestHolder(ActiveItem sender) {
        this.sender = sender;
    }
}
