/*
 * An AsyncTimeout that, once its deadline passes, releases the ActiveCall it was built for.
 */
package unnamed;

public final class CallTimeout extends AsyncTimeout {
    public final ActiveCall owner;

    public CallTimeout(ActiveCall activeCall) {
        this.owner = activeCall;
    }

    @Override
    public final void timedOut() {
        this.owner.release();
    }
}
