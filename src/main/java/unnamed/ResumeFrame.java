/*
 * Continuation frame for a suspending call in Callbacks. On resume it stores the result, sets the
 * top bit of label, and calls owner.handle again with null and this frame. The remaining fields
 * keep state across suspension points.
 */
package unnamed;

public final class ResumeFrame extends AbstractChildJob {
    public Object result;
    public int label;
    public final Callbacks owner;
    public AcknowledgementPacket state;
    public Codec flow;
    public SessionProvider collector;

    public ResumeFrame(Callbacks owner, AbstractChildJob completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Integer.MIN_VALUE sets only the sign bit and leaves the lower bits of label unchanged.
        this.label |= Integer.MIN_VALUE;
        return this.owner.handle(null, this);
    }
}
