/*
 * Keeps local state across a pause in a callback flow: invokeSuspend stores the value it resumes
 * with, sets the top bit of label, and calls callbacks.process again with this object.
 */
package unnamed;

public final class ResumableCall extends AbstractChildJob {
    // Locals kept across suspension points.
    public CallContext callContext;
    public String text;
    public ConnectResult callResult;
    public Object result;
    public int label;
    public final Callbacks callbacks;

    public ResumableCall(Callbacks callbacks, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.callbacks = callbacks;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        this.label |= Integer.MIN_VALUE;
        return this.callbacks.process(null, this);
    }
}
