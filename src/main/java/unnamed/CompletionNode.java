package unnamed;

/**
 * Runs handler with the failure, or null, when the job completes.
 */
public final class CompletionNode extends JobTask {
    public final Transformer handler;

    public CompletionNode(Transformer handler) {
        this.handler = handler;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onFailure(Throwable cause) {
        this.handler.apply(cause);
    }
}
