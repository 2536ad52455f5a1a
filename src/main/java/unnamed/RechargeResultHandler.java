/*
 * Handles three results on a recharge panel, picked by kind. Kind 0 receives the balance JSON,
 * shows the available amount and asks the service for account data. Kind 1 receives the package
 * list and builds the purchase form: package choices, payment method, terms link, consent box and
 * pay button. Any other kind sends the stored order JSON to the service's createOrder wallet
 * request with the received callback.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorneto.livetranslator.MainActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RechargeResultHandler implements Consumer {
    public final int kind;
    public final RechargePanel screen;
    public final Object order;

    public RechargeResultHandler(RechargePanel rechargeDialogScope, Object target, int kind) {
        this.kind = kind;
        this.screen = rechargeDialogScope;
        this.order = target;
    }

    @Override
    public final void accept(Object value) {
        int kind = this.kind;
        RechargePanel screen = this.screen;
        Object order = this.order;
        switch (kind) {
            case 0:
                LinearLayout pageLayout = (LinearLayout) order;
                JSONObject balanceData = (JSONObject) value;
                screen.addText(pageLayout, "余额 ¥" + BillingPanel.formatMicros(balanceData.optString("available_micro")), 24);
                // The generation value is captured now, before the request is sent, and given to
                // PanelResponseHandler with the balance data and the page.
                int requestGeneration = screen.generation;
                PanelResponseHandler successCallback = new PanelResponseHandler(screen, requestGeneration, balanceData, pageLayout);
                RequestHandler2 failureCallback = new RequestHandler2(19);
                screen.service.submitAccountAction(successCallback, failureCallback);
                return;
            case 1:
                LinearLayout root = (LinearLayout) order;
                JSONObject packages = (JSONObject) value;
                RechargePanel panel = screen;
                NavigationTask historyNavigator = panel.listener;
                MainActivity context = panel.activity;
                JSONObject terms = packages.optJSONObject("agreement");
                JSONArray list = packages.optJSONArray("packages");
                // Missing terms, a missing list or an empty list skips the form, and only a status
                // message and the history button are shown.
                if (terms == null || list == null || list.length() == 0) {
                    panel.statusView.setText("服务暂未开放充值，请稍后再试。");
                    panel.addButton(root, "查看已有记录", false, historyNavigator);
                } else {
                    panel.addText(root, "选择充值金额", 18);
                    ArrayList packagesList = new ArrayList();
                    RadioGroup packageGroup = new RadioGroup(context);
                    packageGroup.setOrientation(1);
                    for (int i2 = 0; i2 < list.length(); i2 = i2 + 1) {
                        JSONObject pkg = list.optJSONObject(i2);
                        // Entries that are not JSON objects are skipped, so there can be fewer
                        // buttons than array entries.
                        if (pkg != null) {
                            StringBuilder label = new StringBuilder("¥");
                            Object price = pkg.opt("price_cents");
                            // Numeric prices are whole cents shown with the point moved two
                            // places, so price_cents 1990 reads 19.90; a non-number price shows a
                            // placeholder label instead.
                            StringBuilder builder = label.append(price instanceof Number ? new BigDecimal(price.toString()).movePointLeft(2).toPlainString() : "待确认").append("  ·  到账 ¥").append(BillingPanel.formatMicros(pkg.optString("credit_micro")));
                            long membershipDays2 = pkg.optLong("membership_days");
                            String str = "";
                            // The membership line appears only for a positive day count; str is
                            // then reused for the duration estimate, which appears only when the
                            // panel holds an order.
                            StringBuilder builder2 = builder.append(membershipDays2 > 0 ? "\n含 " + pkg.optLong("membership_days") + " 天会员" : str);
                            if (panel.order != null) {
                                String optString = pkg.optString("credit_micro");
                                str = "\n".concat(ContinuationHelpers.estimateLiveDuration(optString, panel.order));
                            }
                            RadioButton rb = panel.createRadio(builder2.append(str).toString());
                            // Generated ids let RadioGroup.check select the buttons, and the tag
                            // keeps each package's JSON on its button.
                            rb.setId(View.generateViewId());
                            rb.setTag(pkg);
                            packageGroup.addView(rb);
                            packagesList.add(pkg);
                        }
                    }
                    // Even a non-empty array can leave no usable packages, and then neither the
                    // form nor the history button is added.
                    if (packagesList.isEmpty()) {
                        panel.statusView.setText("服务暂未开放充值，请稍后再试。");
                    } else {
                        root.addView(packageGroup);
                        // The first package and the WeChat option start selected, so the form has
                        // a selection when first shown.
                        packageGroup.check(packageGroup.getChildAt(0).getId());
                        RadioGroup methodGroup = new RadioGroup(context);
                        methodGroup.setOrientation(0);
                        RadioButton wechat = panel.createRadio("微信");
                        RadioButton alipay = panel.createRadio("支付宝");
                        wechat.setId(View.generateViewId());
                        alipay.setId(View.generateViewId());
                        methodGroup.addView(wechat);
                        methodGroup.addView(alipay);
                        methodGroup.check(wechat.getId());
                        root.addView(methodGroup);
                        panel.addButton(root, "查看服务条款与退款规则", false, new DispatchTask(17, panel, terms));
                        CheckBox agreement = new CheckBox(context);
                        agreement.setText("我已阅读并同意服务条款与退款规则");
                        agreement.setTextColor(-14409185);
                        agreement.setTextSize(16);
                        agreement.setMinHeight(panel.dp(48));
                        // Turning off state saving keeps the consent box from being restored as
                        // checked after the view is recreated.
                        agreement.setSaveEnabled(false);
                        root.addView(agreement);
                        panel.addButton(root, "去付款", true, new AgreementSubmitTask(panel, agreement, packageGroup, methodGroup, alipay, terms));
                        panel.addText(root, "付款后自动查询到账情况。请核对支付页面上的金额和收款方。", 14);
                        panel.addButton(root, "充值与消费记录", false, historyNavigator);
                    }
                }
                return;
            default:
                // For the default kind, order holds the order JSON and value holds the ServiceResultCallback.
                JSONObject orderData = (JSONObject) order;
                ServiceResultCallback request4Result = (ServiceResultCallback) value;
                screen.service.walletRequest(request4Result, "createOrder", orderData);
                return;
        }
    }
}
