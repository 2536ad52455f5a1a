package unnamed;

/**
 * Completion wrapper for a suspend function started with restricted suspension: it passes the
 * function's result, or rethrows its failure, on to completion.
 */
public final class RestrictedWrapper extends RestrictedContinuation {
    public RestrictedWrapper(Connector completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultHelper.throwOnFailure(result);
        return result;
    }
}
