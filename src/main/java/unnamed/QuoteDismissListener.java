package unnamed;

import android.content.DialogInterface;

import com.dorneto.livetranslator.MainActivity;

/**
 * Closes the cost confirmation of a hosted start. While the request is still current, a quote
 * that expired on its first confirmation (the shared flag) is fetched again; any other close ends
 * the pending start so the start button is usable again.
 */
public final class QuoteDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final ScreenRoute page;
    public final int sequence;
    public final String accountKey;
    public final boolean[] retryQuote;

    public QuoteDismissListener(MainActivity activity, ScreenRoute page, int sequence, String accountKey, boolean[] retryQuote) {
        this.activity = activity;
        this.page = page;
        this.sequence = sequence;
        this.accountKey = accountKey;
        this.retryQuote = retryQuote;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        MainActivity activity = this.activity;
        if (activity.alertDialog == dialog) {
            activity.alertDialog = null;
        }
        if (!activity.started || activity.currentPage != page || activity.requestSeq != sequence
                || activity.sessionService == null || !accountKey.equals(activity.sessionService.accountKey())) {
            return;
        }
        activity.requestInFlight = false;
        if (retryQuote[0]) {
            activity.startTranslation();
        } else {
            activity.refreshUi();
        }
    }
}
