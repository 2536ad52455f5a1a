/*
 * Runs a billing dialog's confirmed action only while the panel still shows the same page version
 * and the same account, turning a runtime failure into a status message.
 */
package unnamed;

import android.content.DialogInterface;

public final class BillingConfirmClickListener implements DialogInterface.OnClickListener {
    public final BillingPanel host;
    public final int stateId;
    public final Runnable action;

    public BillingConfirmClickListener(BillingPanel host, int stateId, Runnable action) {
        this.host = host;
        this.stateId = stateId;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // stateId is the page version captured when the dialog was built, so any later redraw
        // turns the click into a no-op.
        if (this.stateId != this.host.pageVersion) {
            return;
        }
        if (!this.host.accountId.equals(this.host.service.accountKey())) {
            return;
        }
        try {
            this.action.run();
        } catch (RuntimeException e) {
            this.host.statusView.setText("输入已变化，请重新核对后提交。");
        }
    }
}
