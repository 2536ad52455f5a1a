/*
 * Applies the result of one server request to the activity's state, choosing what to update by the
 * requestType fixed at construction. Kinds 0, 1, 2 and 7 store a challenge id in different
 * activity fields on success and always show the message. Kinds 3 and 8 and any unlisted value
 * clear authBusy, refresh and navigate on success. Kind 4 builds account display text, kind 5
 * clears a draft label, and kind 6 loads agreement versions and links and enables their buttons.
 */
package unnamed;

import android.view.View;

import com.dorneto.livetranslator.MainActivity;

import org.json.JSONObject;

public final class ResponseHandler implements ServiceResultCallback {
    public final int requestType;
    public final MainActivity activity;

    public ResponseHandler(MainActivity activity, int requestType) {
        this.requestType = requestType;
        this.activity = activity;
    }

    @Override
    public final void onResult(String message, JSONObject data, boolean ok) {
        int requestKind = requestType;
        // ACCOUNT is the destination for kind 8 and for every unlisted kind.
        final ScreenRoute accountRoute = ScreenRoute.ACCOUNT;
        if (requestKind == 0) {
            // Only a successful reply with data replaces the field, with an empty string when
            // challenge_id is absent; the message is shown either way.
            if (ok && data != null) activity.draftModel = data.optString("challenge_id", "");
            activity.showMessage(message);
        } else if (requestKind == 1) {
            if (ok && data != null) activity.pendingAccount = data.optString("challenge_id", "");
            activity.showMessage(message);
        } else if (requestKind == 2) {
            if (ok && data != null) activity.pendingVerifyToken = data.optString("challenge_id", "");
            activity.showMessage(message);
        } else if (requestKind == 3) {
            // The busy flag is cleared and the UI refreshed for failures as well, before any
            // navigation.
            activity.authBusy = false;
            activity.refreshUi();
            activity.showMessage(message);
            if (ok) activity.navigateTo(ScreenRoute.LIVE);
        } else if (requestKind == 4) {
            if (ok && data != null) {
                // isNull is true for a missing key too; checking it first keeps org.json's
                // optString from turning a JSON null into the text "null". Email is used only when
                // the phone is empty.
                activity.accountEmailDisplay = data.isNull("phone") ? "" : data.optString("phone", "").trim();
                if (activity.accountEmailDisplay.isEmpty() && !data.isNull("email")) activity.accountEmailDisplay = data.optString("email", "").trim();
                // Multi-line summary of phone, email or a not-bound placeholder, and status.
                activity.accountDisplayName = "手机号：" + (data.isNull("phone") ? "" : data.optString("phone", ""))
                    + "\n邮箱：" + (data.isNull("email") ? "未绑定" : data.optString("email"))
                    + "\n账号状态：" + data.optString("status", "");
                activity.refreshUi();
            }
        } else if (requestKind == 5) {
            // draftLabel is cleared whatever the outcome.
            activity.draftLabel = null;
            activity.showMessage(message);
        } else if (requestKind == 6) {
            if (ok && data != null) {
                activity.termsVersion = data.optString("user_agreement_version", "");
                activity.privacyVersion = data.optString("privacy_policy_version", "");
                // An empty URL disables the matching button below.
                activity.termsUrl = (!data.isNull("user_agreement_url")) ? data.optString("user_agreement_url", "") : "";
                activity.privacyUrl = (!data.isNull("privacy_policy_url")) ? data.optString("privacy_policy_url", "") : "";
                View agreementButton = activity.userAgreementButton;
                if (agreementButton != null) agreementButton.setEnabled(!activity.termsUrl.isEmpty());
                View privacyButton = activity.privacyButton;
                if (privacyButton != null) privacyButton.setEnabled(!activity.privacyUrl.isEmpty());
            } else {
                activity.showMessage(message);
            }
        } else if (requestKind == 7) {
            if (ok && data != null) activity.draftVoiceName = data.optString("challenge_id", "");
            activity.showMessage(message);
        } else if (requestKind == 8) {
            activity.authBusy = false;
            activity.refreshUi();
            activity.showMessage(message);
            if (ok) {
                // Form fields are cleared before moving to the account screen.
                activity.clearFormFields(false);
                activity.navigateTo(accountRoute);
            }
        } else {
            // Any other kind, negative included, behaves like kind 3 but goes to the account
            // screen.
            activity.authBusy = false;
            activity.refreshUi();
            activity.showMessage(message);
            if (ok) activity.navigateTo(accountRoute);
        }
    }
}
