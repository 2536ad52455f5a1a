/*
 * Resumption frame for Reader.read: it records the result, sets the label's top bit and calls read
 * again with this frame so reading can continue.
 */
package unnamed;

import java.io.IOException;

public final class OwnerResumeCall extends AbstractChildJob {
    public Object result;
    public final Reader owner;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.read(this);
    }

    public OwnerResumeCall(Reader reader, AbstractChildJob completion) {
        super(completion);
        this.owner = reader;
    }
}
