/*
 * Passes the result to ResultHelper.throwOnFailure, then returns it unchanged.
 */
package unnamed;

public final class NonNullFunction extends RestrictedContinuation {
    public NonNullFunction(Connector connector) { super(connector); }

    @Override public final Object invokeSuspend(Object obj) {
        ResultHelper.throwOnFailure(obj);
        return obj;
    }
}
