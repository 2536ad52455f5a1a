/*
 * Holds the saved locals and the resume value of a suspended call driven by Callbacks. Resuming
 * stores the result, sets the top bit of state and re-enters host.invoke with a null first
 * argument and this object.
 */
package unnamed;

public final class ContinuationState
extends AbstractChildJob {
    public Codec frame;
    public AmfCommandMessage first;
    public AmfCommandMessage second;
    public AmfCommandMessage third;
    public Object value;
    public int state;
    public final Callbacks host;

    @Override
    public final Object invokeSuspend(Object object) {
        this.value = object;
        this.state |= Integer.MIN_VALUE;
        return this.host.invoke(null, this);
    }

    public ContinuationState(Callbacks callbacks, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.host = callbacks;
    }
}
