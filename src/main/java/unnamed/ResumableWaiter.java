package unnamed;

public interface ResumableWaiter
        extends DefaultsHolder {
    public default void resumeWithUnit() {
        Connector connector = this.getContinuation();
        connector.accept(u70.a);
    }

    default void resumeWithException(Throwable throwable) {
        Connector connector = this.getContinuation();
        Object result;
        // A non-null throwable resumes with a Failure wrapper. Null resumes with the same u70.a as
        // resumeWithUnit.
        if (throwable != null) {
            result = new Failure(throwable);
        } else {
            result = u70.a;
        }
        connector.accept(result);
    }

    public Throwable getFailure();

    public Connector getContinuation();
}
