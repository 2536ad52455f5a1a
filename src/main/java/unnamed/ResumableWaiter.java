package unnamed;

import kotlin.Unit;

public interface ResumableWaiter
        extends DefaultsHolder {
    public default void resumeWithUnit() {
        Connector connector = this.getContinuation();
        connector.accept(Unit.INSTANCE);
    }

    default void resumeWithException(Throwable throwable) {
        Connector connector = this.getContinuation();
        Object result;
        // A non-null throwable resumes with a Failure wrapper. Null resumes with the same Unit.INSTANCE as
        // resumeWithUnit.
        if (throwable != null) {
            result = new Failure(throwable);
        } else {
            result = Unit.INSTANCE;
        }
        connector.accept(result);
    }

    public Throwable getFailure();

    public Connector getContinuation();
}
