package unnamed;

/**
 * A task node attached to a {@link BaseJob}. Subclasses report whether they are still
 * active and receive failures through {@link #onFailure(Throwable)}.
 */
public abstract class JobTask extends TaskBase implements Cancellable, ConnectionGate {

    public BaseJob job;

    @Override public final boolean isOpen() { return true; }
    @Override public final ActiveItem getSession() { return null; }

    @Override
    public final void cancel() {
        // Cancelling removes this task from its job, so it fails through getJob() if the job was
        // never set.
        getJob().removeTask(this);
    }

    /** The backing job; fails if it has not been set yet. */
    public final BaseJob getJob() {
        BaseJob j = job;
        if (j == null) {
            // throw null only runs if the helper returns. It ends this branch with a
            // NullPointerException so a null job is never returned.
            Preconditions.throwUninitialized("job");
            throw null;
        }
        return j;
    }

    public abstract boolean isActive();

    public abstract void onFailure(Throwable error);

    @Override
    public final String toString() {
        return getClass().getSimpleName()
                + "@" + LiveTranslatorUtils.hexIdentity(this)
                + "[job@" + LiveTranslatorUtils.hexIdentity(getJob()) + "]";
    }
}
