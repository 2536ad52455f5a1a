/*
 * Completes its step by passing value to ResultHelper.throwOnFailure and, if that returns,
 * returning the same value.
 */
package unnamed;

public final class NonNullTransform extends AbstractChildJob {
    @Override
    public final Object invokeSuspend(Object value) { ResultHelper.throwOnFailure(value); return value; }



    public NonNullTransform(Connector value, CoroutineContext coroutineContext) { super(value, coroutineContext); }
}
