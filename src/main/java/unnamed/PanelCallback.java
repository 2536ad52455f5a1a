package unnamed;

import java.util.function.Consumer;

/**
 * Actions of the payment panels, picked by kind. As a Runnable it drives RechargePanel: 0 polls
 * the pending order, 1 queries the payment now, 2 returns to balance and recharge, 3 retries
 * (the order query when an order exists, else the balance). As a Consumer it receives the answer
 * of a hosted-session restore (3) or stop (6) on a BillingPanel and shows the session status.
 */
public final class PanelCallback implements Runnable, Consumer {
    public final int kind;
    public final Object owner;

    public PanelCallback(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        RechargePanel panel = (RechargePanel) owner;
        switch (kind) {
            case 0:
                panel.queryOrder();
                return;
            case 1:
                panel.queryPayment(true);
                return;
            case 2:
                panel.loadBalance();
                return;
            default:
                if (panel.orderId.isEmpty()) {
                    panel.loadBalance();
                } else {
                    panel.queryPayment(true);
                }
                return;
        }
    }

    @Override
    public final void accept(Object result) {
        ((BillingPanel) owner).showSettlement();
    }
}
