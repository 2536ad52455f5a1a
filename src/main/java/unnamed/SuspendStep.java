/*
 * Resumable step: invokeSuspend stores the result, sets the sign bit of flags and re-enters
 * owner.execute with null and this. dispatcher and context7 are untouched here.
 */
package unnamed;

public final class SuspendStep extends AbstractChildJob {
    public final Callbacks owner;
    public Object result;
    public int flags;
    public SessionProvider dispatcher;
    public Codec context7;

    public SuspendStep(Callbacks owner, AbstractChildJob job) {
        super(job);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
