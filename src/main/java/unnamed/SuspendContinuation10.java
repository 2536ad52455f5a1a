package unnamed;

import java.io.IOException;

public final class SuspendContinuation10 extends AbstractChildJob {
    public Object result;
    public int label;
    public final Reader reader;

    public SuspendContinuation10(Reader reader, AbstractChildJob completion) {
        super(completion);
        this.reader = reader;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        // Setting the sign bit marks this as a resumption when read runs again with this
        // continuation.
        this.label |= Integer.MIN_VALUE;
        return this.reader.read(this);
    }
}
