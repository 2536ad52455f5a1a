/*
 * A list node built on ByteStrings.INITIAL whose completion callback does nothing.
 */
package unnamed;

public final class ListHeadNode
        extends ListNode
        implements CompletionCallback {
    private volatile Object _preHandler = this;

    @Override
    public void onCompletion(Throwable throwable) {
    }

    public ListHeadNode() {
        super(ByteStrings.INITIAL);
    }
}
