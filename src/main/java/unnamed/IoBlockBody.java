package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The body of a coroutine that runs a plain block, as started on the I/O dispatcher.
 */
public final class IoBlockBody implements BiCallback {
    public final Function0<Unit> block;
    public final Object completion;
    public final int kind;

    public IoBlockBody(Function0<Unit> block, Object completion, int kind) {
        this.block = block;
        this.completion = completion;
        this.kind = kind;
    }

    @Override
    public Object apply(Object scope, Object continuation) {
        block.invoke();
        return Unit.INSTANCE;
    }
}
