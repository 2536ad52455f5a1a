package unnamed;

public final class ReleaseTask2 extends AsyncTimeout {
    public final ActiveCall owner;

    public ReleaseTask2(ActiveCall activeCall) {
        this.owner = activeCall;
    }

    @Override
    public final void timedOut() {
        this.owner.release();
    }
}
