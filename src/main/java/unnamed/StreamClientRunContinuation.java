/*
 * Coroutine continuation for the stream client: its fields keep the suspended call's locals
 * between resumes.
 */
package unnamed;

import java.io.IOException;

public final class StreamClientRunContinuation extends AbstractChildJob {
    public Packet packet;
    public RegexMatcher request;
    public String label;
    public String mime;
    public Object result;
    public int flags;
    public final ResultProcessor processor;

    public StreamClientRunContinuation(ResultProcessor resultProcessor, AbstractChildJob abstractChildJob) {
        super(abstractChildJob);
        this.processor = resultProcessor;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws IOException {
        this.result = obj;
        // Setting the sign bit marks a resume, which the processor can test to tell a resumed call
        // from a first call.
        this.flags |= Integer.MIN_VALUE;
        return this.processor.execute(this);
    }
}
