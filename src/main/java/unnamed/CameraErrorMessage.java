/*
 * Posts a camera error to the controller's host; kind 0 gives the unavailable-or-occupied message,
 * and any other kind gives the connection-interrupted message.
 */
package unnamed;

public final class CameraErrorMessage implements Runnable {
    public final DeferredPoster controller;
    public final int kind;

    public CameraErrorMessage(final DeferredPoster controller, final int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                controller.host.reportError("摄像头不可用，请检查权限及其他应用占用。");
                break;
            default:
                controller.host.reportError("摄像头连接已中断，请重新手动开始直播。");
        }
    }

}
