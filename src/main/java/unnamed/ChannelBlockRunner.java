package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * The body of a channel job: runs the block with a scope that carries the channel and the job's
 * context. Kind 0 is the reader (a BiCallback block), kind 1 the writer (a Function2 block).
 */
public final class ChannelBlockRunner implements BiCallback {
    public final Object block;
    public final BufferedReadChannel channel;
    public final Object completion;
    public final int kind;

    public ChannelBlockRunner(Object block, BufferedReadChannel channel, Object completion, int kind) {
        this.block = block;
        this.channel = channel;
        this.completion = completion;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(Object scope, Object continuation) {
        ScopeWrapper channelScope = new ScopeWrapper(channel, ((SessionProvider) scope).getSession());
        if (kind == 0) {
            return ((BiCallback) block).apply(channelScope, continuation);
        }
        return ((Function2<Object, Object, Object>) block).invoke(channelScope, continuation);
    }
}
