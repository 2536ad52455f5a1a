/*
 * Handles the confirm button of a hosted quote dialog. A click first checks the activity still
 * shows the same page, request sequence and account, then validates the quote, the confirmed
 * charge and the expiry, and only then asks the activity to start the sync with that charge and
 * quote.
 */
package unnamed;

import android.content.DialogInterface;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuoteConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ScreenRoute session;
    public final int sequence;
    public final String sessionId;
    public final JSONObject quote;
    public final String confirmedCharge;
    /**
     * One-element array shared with whoever built this listener, so setting confirmedFlag[0] is
     * visible to it after the click.
     */
    public final boolean[] confirmedFlag;

    public QuoteConfirmListener(MainActivity activity, ScreenRoute session, int sequence,
            String sessionId, JSONObject quote, String confirmedCharge, boolean[] confirmedFlag) {
        this.activity = activity; this.session = session; this.sequence = sequence;
        this.sessionId = sessionId; this.quote = quote; this.confirmedCharge = confirmedCharge;
        this.confirmedFlag = confirmedFlag;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
            SessionService service = activity.sessionService;
            // A stale dialog does nothing: if the page, request sequence or account changed since
            // it was shown, the click is dropped silently.
            if (!activity.started || service == null
                || activity.currentPage != session || sequence != activity.requestSeq
                || !sessionId.equals(service.accountKey())) { return; }
            try {
                long now = System.currentTimeMillis();
                String idempotency = UUID.randomUUID().toString();
                MembershipApiClient.validateHostedQuote(quote);
                // The charge must be 1 to 30 digits without a leading zero, so "2500000" passes
                // while "0" and "012" fail, and must equal maximum_charge_micro exactly.
                if (confirmedCharge == null || !confirmedCharge.matches("[1-9][0-9]{0,29}")
                    || !confirmedCharge.equals(quote.optString("maximum_charge_micro"))
                    || !MembershipApiClient.isUuid(idempotency) || !MembershipApiClient.isUuid(quote.optString("id"))) {
                    throw new MembershipException("HOSTED_QUOTE_CONFIRMATION_REQUIRED", false);
                }
                // A missing or malformed expires_at makes Instant.parse throw, which reaches the
                // catch with an empty code.
                if (Instant.parse(quote.optString("expires_at")).toEpochMilli() <= now) {
                    throw new MembershipException("QUOTE_EXPIRED", false);
                }
                try { new JSONObject(quote.toString()); }
                catch (JSONException e) { throw new MembershipException("MEMBERSHIP_RESPONSE_INVALID", false); }
            } catch (Exception e) {
                // Exceptions other than MembershipException carry no code, so they are reported
                // with an empty one.
                String code = e instanceof MembershipException ? ((MembershipException) e).code : "";
                // The first expired quote only raises the flag; later failures are reported.
                if ("QUOTE_EXPIRED".equals(code) && activity.retryCount++ == 0) { confirmedFlag[0] = true; }
                else { activity.showErrorWithAction(code); }
                return;
            }
            activity.requestStartSync(new PanelResultCallback(sequence, 1, activity, sessionId), confirmedCharge, quote);
    }
}
