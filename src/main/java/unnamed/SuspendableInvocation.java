package unnamed;

import java.io.IOException;
import java.nio.channels.Selector;

/** State of a suspended call on the owner; resuming stores the result and calls back into the owner. */
public final class SuspendableInvocation extends AbstractChildJob {public final SelectorHost owner;
public Selector selector; public Object result; public int labelState;
public SuspendableInvocation(SelectorHost owner, AbstractChildJob parent) { super(parent); this.owner = owner; }
/**
 * Setting the sign bit keeps the lower bits of labelState; owner.await gets this invocation back
 * to continue from the stored result.
 */
@Override public final Object invokeSuspend(Object input) throws IOException { result = input; labelState |= Integer.MIN_VALUE; return owner.await(null, this); }
}
