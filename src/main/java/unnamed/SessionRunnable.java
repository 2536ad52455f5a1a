/*
 * Runs one of three actions on a SessionService chosen by mode: 0 clears the pending line and
 * republishes status, 1 posts a signed-out message, and any other value only logs once the service
 * is destroyed.
 */
package unnamed;

import com.dorneto.livetranslator.SessionService;

public final class SessionRunnable implements Runnable {
    public final int mode;

    public final SessionService service;

    public SessionRunnable(SessionService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        int what = this.mode;
        var exchange = this.service;

        switch (what) {
            case 0 -> {
                exchange.pendingLine = "";
                exchange.publishStatus();
                return;
            }
            case 1 -> {
                // Posts only while the service is still alive and no account is set.
                if (!exchange.destroyed && exchange.account == null) {
                    // The message says local sign-out finished but remote session revocation is
                    // unconfirmed because the server was unreachable.
                    exchange.status.message = "已退出本机；服务不可达，远端会话撤销未确认";
                    exchange.publishStatus();
                }
                return;
            }
            default -> {
                if (exchange.destroyed) {
                    ErrorLogger.log("会话已结束");
                }
                return;
            }
        }
    }
}
