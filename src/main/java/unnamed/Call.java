package unnamed;

/**
 * Operations a call exposes: stepping, starting, completing, cancelling and readiness.
 */
public interface Call {
    Call next();

    CallResult begin();

    void cancel();

    CallHandle handle();

    boolean isReady();

    CallResult complete();
}
