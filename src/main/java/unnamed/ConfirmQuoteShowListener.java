package unnamed;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import org.json.JSONObject;

/**
 * The hosted-quote confirmation dialog: "confirm" stays disabled until the cost checkbox is
 * ticked, and a confirm on a page that has since changed does nothing. A confirm starts the
 * session with the quote and the confirmed budget, then shows the settlement page.
 */
public final class ConfirmQuoteShowListener implements DialogInterface.OnShowListener {
    public final BillingPanel owner;
    public final CheckBox confirm;
    public final int pageVersion;
    public final JSONObject quote;
    public final String budget;

    public ConfirmQuoteShowListener(BillingPanel owner, CheckBox confirm, int pageVersion, JSONObject quote, String budget) {
        this.owner = owner;
        this.confirm = confirm;
        this.pageVersion = pageVersion;
        this.quote = quote;
        this.budget = budget;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Button positive = owner.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setEnabled(confirm.isChecked());
        confirm.setOnCheckedChangeListener(new CheckedChangeHandler(positive, 1));
        positive.setOnClickListener(view -> {
            if (owner.pageVersion != pageVersion || !confirm.isChecked()) {
                return;
            }
            dialog.dismiss();
            owner.fetchIfIdle(new BillingRequestStarter(owner, quote, budget), new QuoteResponseHandler(owner, 0));
        });
    }
}
