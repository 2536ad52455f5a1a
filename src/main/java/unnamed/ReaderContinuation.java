/*
 * Continuation for a suspending Reader.read call. invokeSuspend stores the resumed value, sets the
 * sign bit of label to mark the resumption, and calls read again with itself so it continues from
 * its saved state.
 */
package unnamed;

import java.io.IOException;

public final class ReaderContinuation extends AbstractChildJob {
    public Object result;
    public int label;
    public final Reader reader;

    public ReaderContinuation(Reader reader, AbstractChildJob completion) {
        super(completion);
        this.reader = reader;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.reader.read(this);
    }
}
