package unnamed;

public final class HostCancellable implements Cancellable {
    public final Host host;
    public final DelayedTask task;

    public HostCancellable(Host host, DelayedTask task) {
        this.host = host;
        this.task = task;
    }

    @Override
    public final void cancel() {
        DelayedTask task = this.task;
        host.handler.removeCallbacks(task);
    }
}
