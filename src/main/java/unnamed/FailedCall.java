package unnamed;

/**
 * A call that has already failed. The stored result carries the throwable with kind 2.
 */
public final class FailedCall implements Call {
    public final ConnectResult callState;

    public FailedCall(Throwable th) {
        this.callState = new ConnectResult(this, th, 2);
    }

    @Override // unnamed.Call
    public Call next() {
        // Retrying, cancelling or fetching a response here is treated as a state error. isReady
        // stays false.
        throw new IllegalStateException("unexpected retry");
    }

    @Override // unnamed.Call
    public ConnectResult begin() {
        return this.callState;
    }

    @Override // unnamed.Call
    public ConnectResult complete() {
        return this.callState;
    }

    @Override // unnamed.Call
    public void cancel() {
        throw new IllegalStateException("unexpected cancel");
    }

    @Override // unnamed.Call
    public boolean isReady() {
        return false;
    }

    @Override // unnamed.Call
    public Response handle() {
        throw new IllegalStateException("unexpected call");
    }
}
