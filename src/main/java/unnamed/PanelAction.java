package unnamed;

import java.util.function.Consumer;

/**
 * Result step of a billing panel action, picked by kind. Kind 1 receives the answer to a confirmed
 * tail charge: the charge is settled, so the settled list is shown with the deducted amount.
 */
public final class PanelAction implements Consumer {
    public final int kind;
    public final BillingPanel panel;
    public final String id;
    public final String amount;

    public PanelAction(BillingPanel panel, String id, String amount, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.id = id;
        this.amount = amount;
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            default:
                BillingPanel panel = this.panel;
                panel.showSettlementDetail("SETTLED", null);
                if (panel.statusView != null) {
                    panel.statusView.setText("补款 " + id + " 已从模型余额扣除 ¥" + BillingPanel.formatMicros(amount) + "。");
                }
                return;
        }
    }
}
