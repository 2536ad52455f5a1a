package unnamed;

/**
 * A suspending task. execute runs on from the state saved in continuation and returns the result
 * or COROUTINE_SUSPENDED; a suspended call is re-entered with a null argument.
 */
public interface SuspendingTask {
    Object execute(Object argument, AbstractChildJob continuation);
}
