/*
 * Turns a single asynchronous result into UI or session changes, with the stored int kind choosing
 * the branch and the three Object fields holding that branch's context. Kind 0 lists the fetched
 * charge records on a billing panel. Kind 1 builds a balance-freeze and refund summary and asks
 * for confirmation. Kind 2 checks a refund preview and builds a support page for submitting it.
 * Any other kind clears a hosted session intent and reports a route failure. Each branch casts the
 * fields to the types its caller stored, so the constructor argument order must match the kind.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.SessionService;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One class serves several callbacks: accept picks its branch from kind, and each branch reads
 * target, view and status as the types it expects.
 */
public final class ResultHandler implements Consumer {
    public final int kind;
    public final Object status;
    public final Object target;
    public final Object view;

    /**
     * Kind 1 only: the strings go into status and the edit field into view, which is what the kind
     * 1 branch casts.
     */
    public ResultHandler(BillingPanel billingPanel, String str, EditText editText) {
        this.kind = 1;
        this.target = billingPanel;
        this.status = str;
        this.view = editText;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int i = this.kind;
        int i2 = 0;
        Object obj2 = this.status;
        Object obj3 = this.view;
        Object obj4 = this.target;
        switch (i) {
            case 0:
                BillingPanel billingPanel = (BillingPanel) obj4;
                LinearLayout linearLayout = (LinearLayout) obj3;
                String str = (String) obj2;
                // A missing charges array shows an error status and adds no refresh button; an
                // empty array shows a notice and still gets the refresh button below.
                JSONArray optJSONArray = ((JSONObject) obj).optJSONArray("charges");
                if (optJSONArray == null) {
                    billingPanel.statusView.setText("\u672a\u80fd\u8bfb\u53d6\u8865\u6b3e\u8bb0\u5f55\u3002");
                } else {
                    if (optJSONArray.length() == 0) {
                        billingPanel.addText(linearLayout, "\u672c\u9875\u6ca1\u6709\u8bb0\u5f55\u3002", 18);
                    }
                    for (int i3 = 0; i3 < optJSONArray.length(); i3++) {
                        JSONObject optJSONObject = optJSONArray.optJSONObject(i3);
                        // Entries that are not JSON objects are skipped quietly, but they still
                        // count toward the 100 checked below.
                        if (optJSONObject != null) {
                            String optString = optJSONObject.optString("remaining_micro");
                            StringBuilder sb = new StringBuilder("\u573a\u6b21 ");
                            sb.append(optJSONObject.optString("session_id"));
                            sb.append("\n");
                            sb.append(optJSONObject.optString("model"));
                            sb.append("\n\u5e94\u6536 \u00a5");
                            sb.append(BillingPanel.formatMicros(optJSONObject.optString("due_micro")));
                            sb.append(" \u00b7 \u5df2\u4ed8 \u00a5");
                            sb.append(BillingPanel.formatMicros(optJSONObject.optString("paid_micro")));
                            sb.append(" \u00b7 \u5269\u4f59 \u00a5");
                            sb.append(BillingPanel.formatMicros(optString));
                            billingPanel.addText(linearLayout, sb.toString(), 18);
                            // A per-record confirm button appears only when this list was fetched
                            // for the PENDING_CONFIRMATION status.
                            if ("PENDING_CONFIRMATION".equals(str)) {
                                billingPanel.addButton(linearLayout, "\u6838\u5bf9\u5e76\u786e\u8ba4\u8fd9\u7b14\u8865\u6b3e", new OrderActionTask(billingPanel, optJSONObject, 0));
                            }
                        }
                    }
                    // Exactly 100 entries is treated as a full page, so a button to load earlier
                    // records is offered, with the last entry as the starting point; 99 or fewer
                    // means there is nothing more to load.
                    if (optJSONArray.length() == 100) {
                        JSONObject optJSONObject2 = optJSONArray.optJSONObject(optJSONArray.length() - 1);
                        if (optJSONObject2 != null) {
                            billingPanel.addButton(linearLayout, "\u8bfb\u53d6\u66f4\u65e9\u8bb0\u5f55", new DeferredAction(billingPanel, str, optJSONObject2, 1));
                        }
                    }
                    // Re-fetches the list for the same status.
                    billingPanel.addButton(linearLayout, "\u66f4\u65b0\u8bb0\u5f55", new DispatchTask(7, billingPanel, str));
                }
                return;
            case 1:
                BillingPanel billingPanel2 = (BillingPanel) obj4;
                String str2 = (String) obj2;
                EditText editText = (EditText) obj3;
                JSONObject jSONObject = (JSONObject) obj;
                StringBuilder sb2 = new StringBuilder("\u672c\u6b21\u51bb\u7ed3\u6a21\u578b\u4f59\u989d \u00a5");
                // Micro amounts and cent amounts go through separate formatters, so the frozen
                // balance and the cash refund use different units.
                sb2.append(BillingPanel.formatMicros(jSONObject.optString("amount_micro")));
                sb2.append("\n\u9884\u8ba1\u539f\u8def\u9000\u56de\u73b0\u91d1 \u00a5");
                sb2.append(BillingPanel.formatCents(jSONObject.opt("requested_cents")));
                sb2.append("\n");
                JSONArray optJSONArray2 = jSONObject.optJSONArray("allocations");
                // A missing allocations array leaves only the totals and the closing notice; null
                // entries inside it are skipped.
                if (optJSONArray2 != null) {
                    while (i2 < optJSONArray2.length()) {
                        JSONObject optJSONObject3 = optJSONArray2.optJSONObject(i2);
                        if (optJSONObject3 != null) {
                            sb2.append("\u6765\u6e90\u8ba2\u5355 ");
                            sb2.append(optJSONObject3.optString("order_id"));
                            sb2.append("\uff1a\u73b0\u91d1 \u00a5");
                            sb2.append(BillingPanel.formatCents(optJSONObject3.opt("cash_cents")));
                            sb2.append("\n");
                        }
                        i2++;
                    }
                }
                sb2.append("\u786e\u8ba4\u63d0\u4ea4\u5c06\u7acb\u5373\u51bb\u7ed3\u663e\u793a\u7684\u6a21\u578b\u4f59\u989d\uff1b\u73b0\u91d1\u9000\u6b3e\u4ecd\u9700\u4eba\u5de5\u5ba1\u6838\u4e0e\u652f\u4ed8\u5e73\u53f0\u786e\u8ba4\u3002");
                // Nothing is submitted here: the DeferredAction, holding the same strings and edit
                // field, runs only if the user confirms the dialog.
                billingPanel2.confirm("\u786e\u8ba4\u51bb\u7ed3\u4f59\u989d\u5e76\u7533\u8bf7\u9000\u6b3e\uff1f", sb2.toString(), new DeferredAction(billingPanel2, str2, editText));
                return;
            case 2:
                SupportPanel supportPanel = (SupportPanel) obj4;
                JSONObject jSONObject2 = (JSONObject) obj3;
                String str3 = (String) obj2;
                JSONObject jSONObject3 = (JSONObject) obj;
                // The page is opened before validation, so a mismatch shows its error on this new
                // page, and the page's action still gets the order object.
                LinearLayout linearLayout2 = supportPanel.beginPage("\u786e\u8ba4\u9000\u6b3e\u7533\u8bf7", new SupportPanelActionTask(supportPanel, jSONObject2, 7), true);
                // The preview is used only if it matches the order and reason that were requested,
                // has a non-negative integer amount and is in CNY; for example, a preview for
                // another order id is rejected.
                if (!jSONObject2.optString("id").equals(jSONObject3.optString("order_id")) || !str3.equals(jSONObject3.optString("reason_code")) || !MembershipApiClient.isNonNegativeInt(jSONObject3.opt("requested_cents")) || !"CNY".equals(jSONObject3.optString("currency"))) {
                    supportPanel.setStatusMessage("\u9000\u6b3e\u9884\u89c8\u4fe1\u606f\u4e0d\u5b8c\u6574\uff0c\u8bf7\u8fd4\u56de\u91cd\u65b0\u83b7\u53d6\u3002");
                    return;
                }
                StringBuilder sb3 = new StringBuilder("\u9884\u89c8\u9000\u6b3e\u91d1\u989d\uff1a\u00a5");
                // optLong is read only after the isNonNegativeInt check above has passed.
                sb3.append(SupportPanel.formatCents(jSONObject3.optLong("requested_cents")));
                supportPanel.addText(linearLayout2, sb3.toString(), 22);
                supportPanel.addText(linearLayout2, "\u5df2\u4f7f\u7528 " + jSONObject3.optInt("used_days") + " \u5929\u3002\u7533\u8bf7\u9700\u5ba1\u6838\uff0c\u6700\u7ec8\u7ed3\u679c\u4ee5\u670d\u52a1\u7aef\u5904\u7406\u4e3a\u51c6\u3002", 18);
                // The submit task gets this checkbox, so the submit step can read its checked
                // state.
                CheckBox addCheckBox = supportPanel.addCheckBox(linearLayout2, "\u6211\u786e\u8ba4\u7533\u8bf7\u9000\u6b3e\uff0c\u5e76\u7406\u89e3\u4f1a\u5458\u6743\u76ca\u53ef\u80fd\u6309\u670d\u52a1\u89c4\u5219\u6682\u505c\u3002");
                supportPanel.addButton(linearLayout2, "\u63d0\u4ea4\u9000\u6b3e\u7533\u8bf7", new UiTask(supportPanel, addCheckBox, jSONObject2, str3, 10));
                return;
            default:
                SessionService sessionService = (SessionService) obj4;
                HostedQuote hostedQuote = (HostedQuote) obj3;
                ServiceResultCallback serviceResultCallback = (ServiceResultCallback) obj2;
                String str4 = (String) obj;
                HttpClient httpClient = SessionService.HTTP_CLIENT;
                // Throws NullPointerException at once if the stored service is null.
                sessionService.getClass();
                // The hosted intent is cleared before the failure is reported, so the callback
                // runs after that intent has been removed.
                sessionService.clearHostedIntent(hostedQuote.requestId);
                sessionService.notifyResult(serviceResultCallback, false, str4, TranslationRouteUtils.failureJson("AUDIO_ROUTE_UNAVAILABLE"));
                return;
        }
    }

    /**
     * Shared constructor for all kinds: the second argument becomes view and the third becomes
     * status, the reverse of the kind 1 constructor's parameter order.
     */
    public ResultHandler(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.target = obj;
        this.view = obj2;
        this.status = obj3;
    }
}
