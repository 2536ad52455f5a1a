/*
 * Submits a recharge order once the user has accepted the terms. On run it checks the agreement
 * box, reads the chosen package's JSON tag and the selected payment provider, and builds the
 * request. It then passes the request to the panel's async fetch together with a result handler
 * and a follow-up task.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONObject;

public final class AgreementSubmitTask implements Runnable {
    public final RechargePanel       panel;
    public final CheckBox            agreementCheck;
    public final RadioGroup          packageGroup;
    public final RadioGroup          providerGroup;
    public final RadioButton         alipayButton;
    public final JSONObject          agreementJson;

    public AgreementSubmitTask(RechargePanel panel, CheckBox checkBox, RadioGroup group, RadioGroup group2, RadioButton radioButton, JSONObject json) {
        this.panel          = panel;
        this.agreementCheck = checkBox;
        this.packageGroup   = group;
        this.providerGroup  = group2;
        this.alipayButton   = radioButton;
        this.agreementJson  = json;
    }

    @Override
    public final void run() {
        // An unchecked box stops here with a status message, so no request is sent.
        if (!this.agreementCheck.isChecked()) {
            this.panel.statusView.setText("请先阅读并同意服务条款。");
            return;
        }
        RadioGroup group = this.packageGroup;
        // Requires a checked package button whose tag holds that package's JSON object.
        RadioButton radioButton = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());
        JSONObject jsonTag = (JSONObject) radioButton.getTag();
        // Any provider choice other than the Alipay button maps to "WECHAT". For example, no
        // selection (id -1) also sends WECHAT.
        JSONObject request = RechargePanel.buildJson("packageId", jsonTag.optString("id"), "paymentProvider", this.providerGroup.getCheckedRadioButtonId() == this.alipayButton.getId() ? "ALIPAY" : "WECHAT", "agreementVersion", this.agreementJson.optString("version"), "agreementAccepted", Boolean.TRUE);
        this.panel.fetchAsync(new RechargeResultHandler(this.panel, request, 2), new ControllerTask(this.panel, 1));
    }
}
