/*
 * A Runnable that carries a target panel and four untyped arguments and, when run, performs one
 * panel action chosen by kind. The typed constructors fix kind to 1 or 3 and store their arguments
 * in the fields that run reads back for that kind. The general constructor accepts any kind, and
 * any value other than 0 to 4 goes to the support-panel branch. Each branch casts target and the
 * arguments to the types it expects, so a mismatched constructor call fails with
 * ClassCastException when run executes.
 */
package unnamed;

import android.os.Handler;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/** 按 {@code kind} 执行各面板的操作，逻辑在 {@link #run()} 中。 */
public final class DispatchTask3 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argOne;
    public final Object argTwo;
    public final Object argThree;
    public final Object argFour;

    public DispatchTask3(LiveCommentPanel target, Spinner commandCandidate, EditText replyCandidate,
                         EditText speechCandidate, Spinner translateToggle) {
        // Fields are filled out of parameter order so that case 1 can pass argThree, argFour,
        // argOne, argTwo to OrderAction, which restores the order commandCandidate,
        // replyCandidate, speechCandidate, translateToggle.
        this.kind = 1;
        this.target = target;
        this.argThree = commandCandidate;
        this.argFour = replyCandidate;
        this.argOne = speechCandidate;
        this.argTwo = translateToggle;
    }

    public DispatchTask3(Object target, Object argOne, Object argTwo, Object argThree, Object argFour, int kind) {
        this.kind = kind;
        this.target = target;
        this.argOne = argOne;
        this.argTwo = argTwo;
        this.argThree = argThree;
        this.argFour = argFour;
    }

    public DispatchTask3(BillingPanel target, CheckBox checkBox, Spinner radio, JSONObject selectedPkg, JSONObject expectedAgreement) {
        // Case 3 reads argOne as the checkbox, argThree as the spinner, argTwo as the package and
        // argFour as the agreement, matching these assignments.
        this.kind = 3;
        this.target = target;
        this.argOne = checkBox;
        this.argThree = radio;
        this.argTwo = selectedPkg;
        this.argFour = expectedAgreement;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                LiveCommentPanel optionsPanel = (LiveCommentPanel) target;
                // Same OrderAction class as case 1, but built with the six-argument constructor
                // ending in 0 and with two checkboxes.
                optionsPanel.runSafely(
                    new OrderAction(optionsPanel, (CheckBox) argOne,
                        (CheckBox) argTwo, (Spinner) argThree, (EditText) argFour, 0)
                );
                break;
            }
            case 1:
                LiveCommentPanel panel = (LiveCommentPanel) target;
                panel.runSafely(
                    new OrderAction(panel, (Spinner) argThree,
                        (EditText) argFour, (EditText) argOne, (Spinner) argTwo)
                );
                break;
            case 4:
                unnamed.ProductKnowledgeUi ui = (unnamed.ProductKnowledgeUi) target;
                byte[] keyHex = (byte[]) argOne;
                String info = (String) argTwo;
                String extra = (String) argThree;
                byte[] sourceArray = (byte[]) argFour;
                Handler handler = ui.mainHandler;
                try {
                    // On success a DeferredAction with the bytes and extra is posted to the main
                    // handler. On any exception the byte array is zero-filled first and a
                    // ConversionFailureTask is posted instead. The finally step runs on both
                    // paths, so clearCachedKeyIf always receives sourceArray.
                    CloudProductImporter.checkPngImage(keyHex);
                    handler.post(new DeferredAction(ui, keyHex, extra, 4));
                } catch (Exception ex) {
                    Arrays.fill(keyHex, (byte)0);
                    handler.post(new ConversionFailureTask(ui, ex, 0));
                } finally {
                    ui.clearCachedKeyIf(sourceArray);
                }
                break;
            case 3:
                BillingPanel billingPanel = (BillingPanel) target;
                CheckBox accepted = (CheckBox) argOne;
                Spinner payTypeSpinner = (Spinner) argThree;
                JSONObject pkg = (JSONObject) argTwo;
                JSONObject agreement = (JSONObject) argFour;
                // An unticked box stops the order with a status message and sends no request.
                if (!accepted.isChecked()) {
                    billingPanel.statusView.setText("请先阅读并同意本套餐对应协议。");
                    break;
                }
                // Spinner position 0 selects the first provider string; every other position
                // selects the second.
                String type = payTypeSpinner.getSelectedItemPosition() == 0 ? "WECHAT" : "ALIPAY";
                billingPanel.loadPage(
                    "createOrder",
                    BillingPanel.buildJson("packageId", pkg.optString("id"),
                        "paymentProvider", type, "agreementVersion", agreement.optString("version"),
                        "agreementAccepted", Boolean.TRUE),
                    new QuoteResponseHandler(billingPanel, 8)
                );
                break;
            case 2:
                BillingPanel refundPanel = (BillingPanel) target;
                String orderId = (String) argFour;
                String expectedReason = (String) argOne;
                String[] reasonValues = (String[]) argTwo;
                Spinner reasonSpinner = (Spinner) argThree;
                // The reason now selected in the spinner must still equal the one captured
                // earlier; otherwise only a status message is shown.
                if (!expectedReason.equals(reasonValues[reasonSpinner.getSelectedItemPosition()])) {
                    refundPanel.statusView.setText("退款原因已改变，请重新预览。");
                    break;
                }
                refundPanel.loadPage(
                    "requestMembershipRefund",
                    BillingPanel.buildJson("orderId", orderId, "reasonCode", expectedReason,
                        "confirmed", Boolean.TRUE),
                    new QuoteResponseHandler(refundPanel, 2)
                );
                break;
            default: {
                SupportPanel supportPanel = (SupportPanel) target;
                JSONObject payload = (JSONObject) argOne;
                ArrayList items = (ArrayList) argTwo;
                Spinner kindSpinner = (Spinner) argThree;
                String note = (String) argFour;
                supportPanel.runAsyncAction(
                    new OrderAction(supportPanel, payload, items, kindSpinner, note, 3),
                    new JsonEventConsumer(supportPanel, 4)
                );
            }
        }
    }
}
