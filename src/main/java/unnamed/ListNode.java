package unnamed;

/**
 * Base of a node of a job's handler list. The node starts in the state it is given
 * (ByteStrings.INITIAL for a list head).
 */
public abstract class ListNode {
    public volatile Object state;

    public ListNode(Object initialState) {
        this.state = initialState;
    }
}
