/*
 * Job task that never reports itself active and, on failure, resumes the held continuation with
 * Unit whatever the throwable.
 */
package unnamed;

import kotlin.Unit;

public final class ResumeHandler extends JobTask {

    public final CancellableCont continuation;

    public ResumeHandler(CancellableCont continuation) {
        this.continuation = continuation;
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public final void onFailure(Throwable t) {
        continuation.resumeWith(Unit.INSTANCE);
    }

}
