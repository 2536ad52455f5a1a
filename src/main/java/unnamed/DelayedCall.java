/*
 * Scheduled task that, when its time comes, resumes the held cancellable continuation directly
 * with its owner instead of dispatching it again.
 */
package unnamed;

public final class DelayedCall extends ScheduledTask {
    public final ThreadOwner owner;
    public final CancellableCont action;

    public DelayedCall(ThreadOwner owner, long timeMillis, CancellableCont action) {
        super(timeMillis);
        this.owner = owner;
        this.action = action;
    }

    @Override
    public void run() {
        action.resumeUndispatched(owner);
    }

    @Override
    public String toString() {
        return super.toString() + action;
    }
}
