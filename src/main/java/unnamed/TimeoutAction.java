package unnamed;

/**
 * What an IdleTimeout runs once no activity was recorded within its timeout. It may suspend:
 * returns the result or COROUTINE_SUSPENDED.
 */
public interface TimeoutAction {
    Object onTimeout(AbstractChildJob continuation);
}
