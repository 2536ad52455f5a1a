/*
 * Handles a dialog click by asking the panel to fetch, through fetchIfIdle, with a result handler
 * and an action built from the captured source id, label and payload. This only happens if the
 * panel's page version and account still match.
 */
package unnamed;

import android.content.DialogInterface;

public final class ConfirmClickListener
implements DialogInterface.OnClickListener {
    public final BillingPanel owner;
    /**
     * Compared with the panel's pageVersion when the click arrives, not when the listener is
     * created.
     */
    public final int position;
    public final String sourceId;
    public final String label;
    public final String payload;

    public ConfirmClickListener(BillingPanel owner, int position, String sourceId, String label, String payload) {
        this.owner = owner;
        this.position = position;
        this.sourceId = sourceId;
        this.label = label;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BillingPanel panel = this.owner;
        int pageVersion = panel.pageVersion;
        // Ignore clicks from a stale page or after the account changed.
        if (position != pageVersion || !panel.accountId.equals(panel.service.accountKey())) {
            return;
        }
        String sourceId = this.sourceId;
        String payload = this.payload;
        // The button index `which` is not checked, so any button leads here.
        panel.fetchIfIdle(new SessionResultHandler(panel, sourceId, label, payload), new PanelAction(panel, sourceId, payload, 1));
    }
}
