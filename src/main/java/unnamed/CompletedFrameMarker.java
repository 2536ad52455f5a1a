package unnamed;

/**
 * Stands in for the intercepted continuation of a frame that has finished; it can't be used.
 */
public final class CompletedFrameMarker implements Connector {
    public static final CompletedFrameMarker COMPLETED = new CompletedFrameMarker();

    @Override
    public CoroutineContext getContext() {
        throw new IllegalStateException("This continuation is already complete");
    }

    @Override
    public void accept(Object result) {
        throw new IllegalStateException("This continuation is already complete");
    }

    @Override
    public String toString() {
        return "This continuation is already complete";
    }
}
