package unnamed;

/**
 * Mode 0 shows the first fixed message and every other mode value shows the second. Both go
 * through owner.host.reportError.
 */
public final class CodecFailureReporter implements Runnable {
    public final int mode;
    public final DeferredPoster owner;

    public CodecFailureReporter(DeferredPoster owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                owner.host.reportError("\u97f3\u89c6\u9891\u7f16\u7801\u5668\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u624b\u52a8\u5f00\u59cb\u76f4\u64ad\u3002");
                break;

            default:
                owner.host.reportError("\u97f3\u89c6\u9891\u7f16\u7801\u5df2\u4e2d\u65ad\uff0c\u8bf7\u91cd\u65b0\u624b\u52a8\u5f00\u59cb\u76f4\u64ad\u3002");
                break;
        }
    }
}
