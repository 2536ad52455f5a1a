/*
 * Runs a suspendable step of one of two kinds. Kind 0 calls a TaggedCallable's blocking getResult
 * while tied to the job of the session's context, and turns an interruption into a
 * CancellationException. Kind 1 writes a byte array to a StreamWriter's output. apply makes a
 * fresh copy through create, bound to the given Connector, and runs invokeSuspend on it with Unit.
 * Any throwable, checked or not, leaves invokeSuspend unchanged through sneakyThrow.
 */
package unnamed;

import kotlin.Unit;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class BlockingOperation extends IndexedContinuation implements BiCallback {
    public final int kind;
    public final Object value;
    public Object scope;

    public BlockingOperation(StreamWriter streamWriter, byte[] bytes, Connector connector) {
        super(2, connector);
        this.kind = 1;
        this.scope = streamWriter;
        this.value = bytes;
    }

    /**
     * This constructor leaves scope null, and create fills it in afterwards.
     */
    public BlockingOperation(TaggedCallable taggedCallable, Connector connector) {
        super(2, connector);
        this.kind = 0;
        this.value = taggedCallable;
    }

    @Override
    public final Connector create(Connector connector, Object obj) {
        BlockingOperation blockingOperation;
        switch (this.kind) {
            case 0:
                BlockingOperation operation = new BlockingOperation((TaggedCallable) this.value, connector);
                // invokeSuspend later casts this object to SessionProvider to find the session.
                operation.scope = obj;
                blockingOperation = operation;
                break;
            default:
                // The kind 1 copy ignores obj and reuses the same writer and bytes.
                blockingOperation = new BlockingOperation((StreamWriter) this.scope, (byte[]) this.value, connector);
                break;
        }
        return blockingOperation;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    SessionProvider sessionProvider = (SessionProvider) this.scope;
                    ResultHelper.throwOnFailure(obj);
                    CoroutineContext session = sessionProvider.getSession();
                    TaggedCallable taggedCallable = (TaggedCallable) this.value;
                    try {
                        // lets the compiler accept the InterruptedException catch below
                        if (false) {
                            throw (InterruptedException) null;
                        }
                        CancellableSlot slot = new CancellableSlot();
                        // Registers the slot with the session's job for completion, and keeps the
                        // returned handle on the slot.
                        slot.handle = LiveTranslatorUtils.invokeOnCompletion(LiveTranslatorUtils.getJob(session), true, slot);
                        AtomicIntegerFieldUpdater updater = CancellableSlot.STATE_UPDATER;
                        // run the call once the slot is in a working (0) or interrupting (2, 3) state
                        while (true) {
                            // State 0 is claimed by compareAndSet and retried if another thread
                            // changed it, states 2 and 3 go straight to the call, and any other
                            // state goes to illegalState.
                            int state = updater.get(slot);
                            if (state != 0) {
                                if (state != 2 && state != 3) {
                                    CancellableSlot.illegalState(state);
                                    throw null;
                                }
                            } else if (!updater.compareAndSet(slot, state, 0)) {
                                continue;
                            }
                            try {
                                return taggedCallable.getResult();
                            } finally {
                                // The finally block runs resume whether getResult returns or
                                // throws.
                                slot.resume();
                            }
                        }
                    } catch (InterruptedException e) {
                        throw new CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e);
                    }
                default:
                    ResultHelper.throwOnFailure(obj);
                    StreamWriter streamWriter = (StreamWriter) this.scope;
                    byte[] bytes = (byte[]) this.value;
                    // Writes the whole array in one call.
                    streamWriter.output.write(bytes);
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Object apply(Object obj, Object completion) {
        Unit unit = Unit.INSTANCE;
        SessionProvider sessionProvider = (SessionProvider) obj;
        Connector connector = (Connector) completion;
        switch (this.kind) {
            case 0:
                // Kind 0 returns the callable's result, while kind 1 discards its result and
                // returns Unit.
                return ((BlockingOperation) create(connector, sessionProvider)).invokeSuspend(unit);
            default:
                ((BlockingOperation) create(connector, sessionProvider)).invokeSuspend(unit);
                return unit;
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
