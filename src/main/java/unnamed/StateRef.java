/*
 * Lock-free holder of a current Segment through which sockets are added and polled and the whole
 * queue is closed. Each operation reads curRef and acts on that segment. When the segment signals
 * it cannot serve the call, the operation advances curRef to cur.next() with a compare-and-set and
 * retries. The signals are a frozen result on add, a false close, or the REMOVED_TASK sentinel on
 * poll. A failed compare-and-set only means curRef no longer holds cur, and the loop rereads it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class StateRef{
    public static final AtomicReferenceFieldUpdater CUR_REF_UPDATER;
    /**
     * Raw offset of the same field through UnsafeAccess; any reflection failure is rethrown
     * unchecked from the static initializer.
     */
    public static final long CUR_REF_OFFSET;

    private volatile Object curRef;

    static{
        CUR_REF_UPDATER = AtomicReferenceFieldUpdater.newUpdater(StateRef.class, Object.class, "curRef");
        try{
            CUR_REF_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(StateRef.class.getDeclaredField("curRef"));
        }catch(final Throwable ex){
            throw sneakyThrow(ex);
        }
    }

    public StateRef(){
        this.curRef = new Segment(8, false);
    }

    public final boolean tryAdd(final SelectableSocket sk){
        // getClass acts as a null check, so a null socket throws before any segment is touched.
        sk.getClass();
        while(true){
            final Segment cur = (Segment)this.curRef;
            final int state = cur.addLast(sk);
            // addLast codes: 0 returns true, 1 advances past the frozen segment, 2 returns false,
            // and any other code loops again after rereading curRef.
            if(state == 0){
                return true;
            }else if(state == 1){
                // the current node is frozen: move on to its successor and retry
                CUR_REF_UPDATER.compareAndSet(this, cur, cur.next());
            }else if(state == 2){
                return false;
            }
        }
    }

    public final void close(){
        while(true){
            final Segment cur = (Segment)this.curRef;
            // A false result means the segment could not take the close, so the loop advances to
            // the next segment and retries there.
            if(cur.close()){
                return;
            }
            CUR_REF_UPDATER.compareAndSet(this, cur, cur.next());
        }
    }

    public final boolean isClosed(){
        // Only the current segment is consulted.
        return ((Segment)this.curRef).isClosed();
    }

    public final Object poll(){
        while(true){
            final Segment cur = (Segment)this.curRef;
            final Object obj = cur.tryRemoveFirst();
            // REMOVED_TASK is a sentinel for "move on". Any other value, null included, is returned.
            if(obj != Segment.REMOVED_TASK){
                return obj;
            }
            CUR_REF_UPDATER.compareAndSet(this, cur, cur.next());
        }
    }

    /**
     * The unchecked cast lets a checked Throwable propagate without a throws clause; the
     * RuntimeException return type only lets callers write throw sneakyThrow(ex).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T{
        throw (T)throwable;
    }
}
