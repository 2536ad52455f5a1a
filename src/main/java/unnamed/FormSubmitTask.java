/*
 * Copies a form's budget text, spinner choices and optional rate field into the BillingPanel, then
 * builds a SessionSender and QuoteResponseHandler for that input and passes both to fetchIfIdle.
 * If the budget text cannot be converted, a status message is shown and no fetch is started.
 */
package unnamed;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FormSubmitTask implements Runnable {
    public final BillingPanel presenter;
    public final ArrayList firstSpinnerValues;
    public final ArrayList secondSpinnerValues;
    public final JSONObject routeJson;
    public final JSONObject extraJson;
    public final Spinner firstSpinner;
    public final Spinner secondSpinner;
    public final boolean useFallback;
    public final EditText amountInput;
    public final EditText rateInput;

    public FormSubmitTask(BillingPanel presenter, EditText amountInput, ArrayList firstSpinnerValues,
                          Spinner firstSpinner, Spinner secondSpinner, ArrayList secondSpinnerValues,
                          boolean useFallback, JSONObject routeJson, JSONObject extraJson,
                          EditText rateInput) {
        this.presenter = presenter;
        this.amountInput = amountInput;
        this.firstSpinnerValues = firstSpinnerValues;
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
        this.secondSpinnerValues = secondSpinnerValues;
        this.useFallback = useFallback;
        this.routeJson = routeJson;
        this.extraJson = extraJson;
        this.rateInput = rateInput;
    }

    @Override
    public final void run() {
        String micros;
        String language;
        String product;
        try {
            String text = amountInput.getText().toString().trim();
            presenter.pendingText = text;
            // An empty field gives a null budget without calling toMicros. Any
            // IllegalArgumentException from the conversion, including NumberFormatException, skips
            // the fetch and sets the status message below.
            micros = text.isEmpty() ? null : BillingPanel.toMicros(text);
            // The spinner's selected position indexes the parallel list, so the list must hold
            // entries in the same order as the spinner's items.
            language = (String) firstSpinnerValues.get(firstSpinner.getSelectedItemPosition());
            presenter.language = language;
            // The second spinner wins when present; otherwise pickVoice supplies the product only
            // in fallback mode, and an empty string is used in all other cases.
            if (secondSpinner != null) {
                product = (String) secondSpinnerValues.get(secondSpinner.getSelectedItemPosition());
            } else if (useFallback) {
                product = TranslationRouteUtils.pickVoice(routeJson, extraJson, language, "");
            } else {
                product = "";
            }
            presenter.productName = product;
            // Without a rate field the agreement version defaults to "1.3".
            presenter.agreementVersion = rateInput != null ? rateInput.getText().toString().trim() : "1.3";
            String routeId = routeJson.optString("route_id");
            SessionSender sender = new SessionSender(presenter, routeId, useFallback, micros);
            QuoteResponseHandler handler = new QuoteResponseHandler(presenter, 7);
            presenter.fetchIfIdle(sender, handler);
        } catch (IllegalArgumentException e) {
            presenter.statusView.setText("请输入大于零的预算，最多保留六位小数。");
        }
    }
}
