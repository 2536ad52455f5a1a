/*
 * Handles dialog clicks for a BillingPanel, ignoring which button was pressed. Kind 0 calls
 * fetchIfIdle with ActionConsumer(service, 2) and PanelCallback(owner, 3); any other kind uses 3
 * and 6.
 */
package unnamed;

import android.content.DialogInterface;

import com.dorneto.livetranslator.SessionService;

import java.util.Objects;

public final class SessionClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final BillingPanel owner;

    public SessionClickListener(BillingPanel billing, int kind) {
        this.kind = kind;
        this.owner = billing;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SessionService service;
        switch (this.kind) {
            case 0:
                service = owner.service;
                // A null service fails here with NullPointerException before fetchIfIdle runs.
                Objects.requireNonNull(service);
                owner.fetchIfIdle(new ActionConsumer(service, 2), new PanelCallback(owner, 3));
                break;
            default:
                service = this.owner.service;
                Objects.requireNonNull(service);
                this.owner.fetchIfIdle(new ActionConsumer(service, 3), new PanelCallback(this.owner, 6));
        }
    }
}
