/*
 * Suspension state for Packet.transferBytes, holding the buffer, offset, length and position
 * across a suspend and re-entering transferBytes with itself on resume.
 */
package unnamed;

public final class ByteContinuation extends AbstractChildJob {
    public int label; public final Packet owner; public Object result; public Codec state; public byte[] data; public int offset; public int length; public int position;
    public ByteContinuation(Packet packet, AbstractChildJob abstractChildJob) { super(abstractChildJob); owner = packet; }
    @Override
    public final Object invokeSuspend(Object obj) {
        // -Integer.MIN_VALUE overflows back to Integer.MIN_VALUE, so this sets only label's sign
        // bit.
        this.result = obj; this.label |= -Integer.MIN_VALUE;
        return owner.transferBytes(null, 0, this);
    }
}
