/*
 * Sends an asynchronous result to a BillingPanel by the integer kind fixed at construction, so one
 * Consumer class serves many callbacks. Kinds 0, 3 and 6 show settlement, 1 shows packages, kinds
 * 4 and 5 store strings on the panel, 8 and 9 show an order, and 2 or any other value shows the
 * refund menu. Kind 7 checks a hosted quote and, if it passes, builds a scrollable dialog listing
 * budget, configuration and per-component prices with an acknowledgement checkbox. That dialog
 * gets a ConfirmQuoteShowListener, which receives the checkbox, the page version, the quote and
 * the budget taken before it opened.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.dorneto.livetranslator.MainActivity;

import java.time.Instant;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuoteResponseHandler implements Consumer {
    /**
     * Selects the branch in accept; any value outside 0 to 9 falls to the refund-menu default.
     */
    public final int kind;
    public final BillingPanel owner;

    public QuoteResponseHandler(BillingPanel owner, int callType) {
        this.kind = callType;
        this.owner = owner;
    }

    @Override
    public final void accept(Object item) {
        int callType = this.kind;
        BillingPanel owner = this.owner;

        JSONObject remote;
        switch (callType) {
            case 0:
                remote = (JSONObject) item;
                owner.showSettlement();
                break;
            case 1:
                owner.showPackages((JSONObject) item);
                break;
            case 2:
                remote = (JSONObject) item;
                owner.showRefundMenu();
                break;
            case 3:
                remote = (JSONObject) item;
                owner.showSettlement();
                break;
            case 4:
                // Kinds 4 and 5 need item to be a String; every other kind casts it to JSONObject,
                // so a mismatched type throws ClassCastException.
                owner.pendingText = (String) item;
                break;
            case 5:
                owner.agreementVersion = (String) item;
                break;
            case 6:
                remote = (JSONObject) item;
                owner.showSettlement();
                break;
            case 7:
                remote = (JSONObject) item;
                // Read once up front so the check below can confirm that the quote still carries
                // this exact budget.
                final String confirmedBudget = remote.optString("maximum_charge_micro");
                final JSONObject confirmed = remote;
                MainActivity content = owner.activity;
                // Page version taken when the dialog is built and passed on to the show listener.
                final int ownerPageVersion = owner.pageVersion;

                String requestId;
                try {
                    long now = System.currentTimeMillis();
                    requestId = UUID.randomUUID().toString();
                    // validateHostedQuote may throw; any exception in this block is caught below
                    // and only sets the status text.
                    MembershipApiClient.validateHostedQuote(confirmed);
                    // The budget must be a positive decimal of 1 to 30 digits with no leading
                    // zero: "2500000" passes, while "0", "012" or an empty string fail. Both the
                    // quote id and the freshly generated request id must also pass isUuid.
                    if (confirmedBudget != null && confirmedBudget.matches("[1-9][0-9]{0,29}") && confirmedBudget.equals(confirmed.optString("maximum_charge_micro")) && MembershipApiClient.isUuid(requestId) && MembershipApiClient.isUuid(confirmed.optString("id"))) {
                        // Instant.parse needs an ISO-8601 instant; a missing or malformed
                        // expires_at throws, and the catch treats that as a failed quote too. An
                        // expiry equal to now counts as expired.
                        if (Instant.parse(confirmed.optString("expires_at")).toEpochMilli() <= now) {
                            throw new MembershipException("QUOTE_EXPIRED", false);
                        }

                        try {
                            // Rebuilds the quote from its string form; a JSONException here is
                            // reported as an invalid response.
                            new JSONObject(confirmed.toString());
                        } catch (JSONException e) {
                            throw new MembershipException("MEMBERSHIP_RESPONSE_INVALID", false);
                        }
                    } else {
                        throw new MembershipException("HOSTED_QUOTE_CONFIRMATION_REQUIRED", false);
                    }
                } catch (Exception e) {
                    owner.statusView.setText("报价已过期或与预算不符，请重新获取报价。");
                    // Leaves case 7 without building or showing a dialog.
                    break;
                }

                LinearLayout bodyContent = new LinearLayout(content);
                // 1 is LinearLayout.VERTICAL, so each text block stacks below the one before.
                bodyContent.setOrientation(1);
                bodyContent.setPadding(owner.dp(20), owner.dp(8), owner.dp(20), owner.dp(12));
                StringBuilder budgetText = new StringBuilder();
                owner.addText(
                        bodyContent,
                        budgetText.append("初始预留：¥")
                                .append(BillingPanel.formatMicros(confirmed.optString("initial_reservation_micro")))
                                .append("\n本场最高扣费：¥")
                                .append(BillingPanel.formatMicros(confirmed.optString("maximum_charge_micro")))
                                .toString(),
                        19
                );
                JSONObject configuration = confirmed.optJSONObject("configuration");
                if (configuration != null) {
                    StringBuilder summary = new StringBuilder();
                    // The language name is looked up in the "qwen" catalog entry.
                    summary.append("观众语言：").append(ProviderCatalog.findLanguageName("qwen", configuration.optString("target_language")));
                    String mode = configuration.optString("output_mode");
                    // Any output_mode other than exactly "audio", including a missing one
                    // (optString gives ""), is shown as subtitles only.
                    if (!"audio".equals(mode)) {
                        summary.append("\n仅字幕");
                    } else {
                        summary.append("\n译声与字幕 · 声音 ").append(configuration.optString("voice")).append(" · 语速 ").append(configuration.optString("speech_rate"));
                    }

                    owner.addText(bodyContent, summary.toString(), 18);
                }

                owner.addText(
                        bodyContent,
                        "运行中按实际用量持续预留和记账。停止后的厂商最终差量按本场冻结的官网原价核算；预算内可继续结清，超过预算的补款须另行确认，不会自动充值。",
                        17
                );
                JSONObject price = confirmed.optJSONObject("price");
                // A missing price object or components array skips the whole price list; null
                // entries in either array are skipped one at a time.
                JSONArray components = price == null ? null : price.optJSONArray("components");
                if (components != null) {
                    for (int i = 0; i < components.length(); ++i) {
                        JSONObject component = components.optJSONObject(i);
                        if (component != null) {
                            StringBuilder header = new StringBuilder();
                            // Only purpose "tts" is labeled as speech synthesis; every other
                            // purpose is labeled as speech translation.
                            String label = "tts".equals(component.optString("purpose")) ? "声音合成" : "语音翻译";
                            owner.addText(bodyContent, header.append(label).append(" · ").append(component.optString("model")).toString(), 17);
                            JSONArray items = component.optJSONArray("items");
                            if (items != null) {
                                for (int j = 0; j < items.length(); ++j) {
                                    JSONObject entry = items.optJSONObject(j);
                                    if (entry != null) {
                                        owner.addText(
                                                bodyContent,
                                                entry.optString("item")
                                                        + "\n平台单价 "
                                                        + BillingPanel.formatUnitPrice(entry.optJSONObject("price"))
                                                        + "；冻结官网价 "
                                                        + BillingPanel.formatUnitPrice(entry.optJSONObject("official")),
                                                16
                                        );
                                    }
                                }
                            }
                        }
                    }
                }

                owner.addText(bodyContent, "报价有效至：" + confirmed.optString("expires_at"), 16);
                CheckBox confirm = new CheckBox(content);
                confirm.setText("我已核对预算、单价与停止后的尾账规则");
                confirm.setTextSize(17.0F);
                bodyContent.addView(confirm);
                ScrollView scrollView = new ScrollView(content);
                scrollView.addView(bodyContent);
                // Both buttons get null listeners, and by default a dialog button dismisses the
                // dialog on click, so any check on the positive button has to be attached once the
                // dialog exists.
                owner.dialog = (new AlertDialog.Builder(content)).setTitle("确认后开始平台同传").setView(scrollView).setNegativeButton("暂不开始", null).setPositiveButton("确认开始", null).create();
                // Registered before show() so that it runs when the dialog first appears.
                owner.dialog.setOnShowListener(new ConfirmQuoteShowListener(owner, confirm, ownerPageVersion, confirmed, confirmedBudget));
                owner.dialog.show();
                break;
            case 8:
                // Kind 8 expects the order nested under "order", while kind 9 receives the order
                // object itself.
                JSONObject order = ((JSONObject) item).optJSONObject("order");
                if (order == null) {
                    // Without an order, only the status text changes.
                    owner.statusView.setText("订单结果未确认，请更新订单后再处理。");
                } else {
                    owner.showOrder(order);
                }
                break;
            case 9:
                owner.showOrder((JSONObject) item);
                break;
            default:
                remote = (JSONObject) item;
                owner.showRefundMenu();
        }

    }
}
