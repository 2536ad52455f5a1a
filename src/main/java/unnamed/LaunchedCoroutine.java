package unnamed;

/**
 * The coroutine of a launched job. A failure that no parent takes goes to the context's exception
 * handling.
 */
public class LaunchedCoroutine extends AbstractCoroutine {
    public LaunchedCoroutine(CoroutineContext parentContext, boolean initParentJob, boolean active) {
        super(parentContext, initParentJob, active);
    }

    @Override
    public final boolean onCancellation(Throwable exception) {
        ResultHelper.handleCoroutineException(this.context, exception);
        return true;
    }
}
