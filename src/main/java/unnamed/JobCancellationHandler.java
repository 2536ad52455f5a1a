/*
 * Links a child job to the job this handler is attached to. A failure of that job cancels the
 * child, and tryHandle decides whether an error from the child counts as handled.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class JobCancellationHandler extends JobTask implements CancelHandle {
    public final BaseJob childJob;

    @Override
    public final boolean tryHandle(Throwable th) {
        BaseJob jobSupport = getJob();
        // A CancellationException always counts as handled. Other errors count only if the job
        // accepts the cancel and also reports that it handles exceptions.
        return th instanceof CancellationException ? true : (jobSupport.cancelWithCause(th) && jobSupport.handlesException()) ? true : false;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final void onFailure(Throwable th) {
        this.childJob.cancelFromParent(getJob());
    }

    public JobCancellationHandler(BaseJob childJob) {
        this.childJob = childJob;
    }
}
