/*
 * Delay capability: resumes a continuation at a given time, with default timed scheduling
 * delegated to DefaultDelayer.
 */
package unnamed;

public interface Delayer {
    void resumeAt(long time, CancellableCont continuation);

    default Cancellable scheduleAfter(long time, TimeoutCoroutine block, CoroutineContext context) {
        return DefaultDelayer.INSTANCE.scheduleAfter(time, block, context);
    }
}
