package unnamed;

public final class NonNullTransform extends AbstractChildJob {
    /**
     * Returns value unchanged once ResultHelper.checkResult has seen it.
     */
    @Override
    public final Object transform(Object value) { ResultHelper.checkResult(value); return value; }



    public NonNullTransform(Connector value, qa coroutineContext) { super(value, coroutineContext); }
}
