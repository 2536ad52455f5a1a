/*
 * Chainable call contract that can be begun, handled, completed or cancelled, and checked for
 * readiness.
 */
package unnamed;

public interface Call {
    Call next();

    ConnectResult begin();

    void cancel();

    Response handle();

    boolean isReady();

    ConnectResult complete();
}
