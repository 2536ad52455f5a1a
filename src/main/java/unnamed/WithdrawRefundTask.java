/*
 * Runs a refund withdrawal in two passes: mode 0 asks the BillingPanel for confirmation, and the
 * mode 1 task it hands over sends the request. The membership flag picks which server action is
 * called.
 */
package unnamed;

import org.json.JSONObject;

public final class WithdrawRefundTask implements Runnable {
    public final int withdraw;
    public final BillingPanel est;
    public final boolean button;
    public final JSONObject request;

    public WithdrawRefundTask(BillingPanel est, boolean membership, JSONObject request, int mode) {
        this.withdraw = mode;
        this.est = est;
        this.button = membership;
        this.request = request;
    }

    @Override
    public final void run() {
        int mode = this.withdraw;
        JSONObject request = this.request;
        boolean membership = this.button;
        BillingPanel est = this.est;
        switch (mode) {
            case 0: {
                // Ask for confirmation first, then run again in mode 1 to send the withdrawal
                est.confirm("撤回这笔退款申请？", "服务器会检查是否已经进入商户退款处理；正在处理或结果待核对的申请不能撤回。", new WithdrawRefundTask(est, membership, request, 1));
                return;
            }
        }
        // Any mode other than 0 reaches here. The payload carries the request's id with confirmed
        // set to true, and the result goes to a ResultConsumer with the same membership flag.
        String action = membership ? "withdrawMembershipRefund" : "withdrawRefund";
        est.loadPage(action, BillingPanel.buildJson("id", request.optString("id"), "confirmed", Boolean.TRUE), new ResultConsumer(est, membership));
    }
}
