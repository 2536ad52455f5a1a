/*
 * Cancels a delayed task by removing it from the dispatcher handler's queue, so it does not run if
 * still pending.
 */
package unnamed;

public final class HostCancellable implements Cancellable {
    public final MainDispatcher host;
    public final DelayedTask task;

    public HostCancellable(MainDispatcher host, DelayedTask task) {
        this.host = host;
        this.task = task;
    }

    @Override
    public final void cancel() {
        DelayedTask task = this.task;
        host.handler.removeCallbacks(task);
    }
}
