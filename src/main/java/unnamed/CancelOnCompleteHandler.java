/*
 * Job task that cancels its owner when a failure is reported, and whose isActive always answers
 * false.
 */
package unnamed;

public final class CancelOnCompleteHandler extends JobTask {
    public final Cancellable owner;

    public CancelOnCompleteHandler(Cancellable owner) {
        this.owner = owner;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onFailure(Throwable th) {
        this.owner.cancel();
    }
}
