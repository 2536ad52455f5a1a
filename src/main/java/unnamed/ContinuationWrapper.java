/*
 * Resumable step: invokeSuspend saves the result, sets the sign bit of flags, then re-enters
 * owner.read with this object and returns its value.
 */
package unnamed;

import java.io.IOException;

public final class ContinuationWrapper extends AbstractChildJob {
    public final Reader owner;
    public Object value;
    public int flags;

    public ContinuationWrapper(Reader owner, AbstractChildJob job) {
        super(job);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) throws IOException {
        this.value = result;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.read(this);
    }
}
