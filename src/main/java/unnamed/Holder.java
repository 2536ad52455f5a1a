package unnamed;

/**
 * Carries the timeout coroutine out of the block that creates it.
 */
public final class Holder {
    public TimeoutCoroutine timeoutCoroutine;
}
