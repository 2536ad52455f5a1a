/*
 * Runnable that reports a live-stream connection stage through controller.host when run. Modes 1
 * and 3 pass a progress text (connecting, or connected and sending only translated audio) to
 * host.uiSink.checkPendingFlush. Mode 0, mode 2 and any other value end the session through
 * host.finishStop with a failure, disconnect or verification message.
 */
package unnamed;

public final class LiveStatusTask implements Runnable {
    public final int mode;
    public final DeferredPoster controller;

    public LiveStatusTask(DeferredPoster controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                controller.host.finishStop("直播连接失败，请检查网络和推流设置后重新手动开始。");
                return;

            case 1:
                controller.host.uiSink.checkPendingFlush("正在连接直播服务器");
                return;

            case 2:
                controller.host.finishStop("直播连接已断开，请重新手动开始。");
                return;

            case 3:
                controller.host.uiSink.checkPendingFlush("直播已连接，仅发送翻译后的声音");
                return;

            default:
                controller.host.finishStop("直播服务器验证未通过，请检查推流设置。");
        }
    }
}
