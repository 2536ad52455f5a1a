/*
 * Saves the resume value for a suspended CoroutineHost operation. invokeSuspend records the value,
 * sets the highest bit of state and calls CoroutineHost.resume with this object.
 */
package unnamed;

import java.io.IOException;

public final class CoroutineContinuation
extends AbstractChildJob {
    public byte[] buffer;
    public Object value;
    public int state;
    public final CoroutineHost host;

    @Override
    public final Object invokeSuspend(Object object) throws IOException {
        this.value = object;
        this.state |= Integer.MIN_VALUE;
        return CoroutineHost.resume(this.host, 0, this);
    }

    public CoroutineContinuation(CoroutineHost coroutineHost, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.host = coroutineHost;
    }
}
