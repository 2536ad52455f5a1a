/*
 * One task type carries three untyped fields whose meaning depends on which callback runs: panel
 * operation, request handler or plain runnable. onResult reads them as a support panel, its
 * category spinner and text. handle reads them by mode as an attachment upload or a tail-charge
 * confirmation. run reads them as the product UI, its confirm checkbox and the reviewed entries.
 * Each entry point casts the fields, so an instance only works for the callback its constructor
 * arguments were built for.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.dorneto.livetranslator.SessionService;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActionTask implements JsonAction, SupportPanelOperation, RequestHandler {
    /**
     * Selects the branch in handle: 2 uploads an attachment and any other value confirms a charge;
     * onResult and run ignore it.
     */
    public final int mode;
    public final Object owner;
    public final Object spinner;
    public final Object payload;

    public ActionTask(Object obj, Object obj2, Object obj3, int i) {
        this.mode = i;
        this.owner = obj;
        this.spinner = obj2;
        this.payload = obj3;
    }

    @Override
    public final void onResult(PanelResponseHandler panelResponseHandler) {
        SupportPanel supportPanel = (SupportPanel) this.owner;
        Spinner spinner = (Spinner) this.spinner;
        String str = (String) this.payload;

        SessionService sessionService = supportPanel.sessionService;
        // The spinner position indexes categoryCodes directly, so the spinner's items must stay in
        // the same order and count as that array.
        String str2 = SupportPanel.categoryCodes[spinner.getSelectedItemPosition()];
        sessionService.submitAccountAction(panelResponseHandler, new ApiCallTask(1, str2, str));
    }

    @Override
    public final ApiResult handle(MembershipApiClient membershipApiClient) throws MembershipException {
        switch (this.mode) {
            case 2: {
                String str = (String) this.owner;
                String str2 = (String) this.spinner;
                byte[] bArr = (byte[]) this.payload;

                HttpClient clientConfig = SessionService.HTTP_CLIENT;
                try {
                    return membershipApiClient.uploadTicketAttachment(str, str2, bArr);
                } finally {
                    // Wipes the attachment bytes in finally, so the caller's array is zeroed
                    // whether the upload succeeds or throws.
                    Arrays.fill(bArr, (byte) 0);
                }
            }
            default: {
                String str3 = (String) this.owner;
                String str4 = (String) this.spinner;
                String str5 = (String) this.payload;

                HttpClient clientConfig = SessionService.HTTP_CLIENT;
                ApiResult apiResult = null;
                // All three inputs are checked before any request is sent. owner must match
                // SAFE_ID_PATTERN because it becomes a URL path segment, spinner must be a UUID,
                // and payload must be a positive decimal string. A null or failing value goes to
                // the protocol error below.
                if (str3 != null && MembershipApiClient.SAFE_ID_PATTERN.matcher(str3).matches() && str4 != null && MembershipApiClient.isUuid(str4) && str5 != null && MembershipApiClient.POSITIVE_DECIMAL_PATTERN.matcher(str5).matches()) {
                    try {
                        ApiResult jsonReturning = membershipApiClient.postJson("/api/v1/hosted/tail-charges/" + str3 + "/confirm", new JSONObject().put("request_id", str4).put("expected_remaining_micro", str5).put("confirmed", true), true);
                        JSONObject jSONObject = (JSONObject) jsonReturning.body;
                        MembershipApiClient.validateSettlement(jSONObject);
                        // The settlement must echo the same charge id, be SETTLED with
                        // remaining_micro exactly "0", carry a non-null confirmed_at, and confirm
                        // the very amount sent. Sending "1500" and getting confirmed_amount_micro
                        // "1500.0" fails, since this is a string comparison.
                        if (!str3.equals(jSONObject.optString("id")) || !"SETTLED".equals(jSONObject.optString("state")) || !"0".equals(jSONObject.optString("remaining_micro")) || jSONObject.isNull("confirmed_at") || !str5.equals(jSONObject.optString("confirmed_amount_micro", ""))) {
                            throw MembershipApiClient.invalidResponse();
                        }
                        apiResult = jsonReturning;
                        return apiResult;
                    } catch (JSONException unused) {
                        RequestHandler2.throwProtocolError("INVALID_REQUEST");
                        return apiResult;
                    }
                }
                RequestHandler2.throwProtocolError("INVALID_REQUEST");
                return apiResult;
            }
        }
    }

    @Override
    public final void run() throws JSONException {
        ProductKnowledgeUi productKnowledgeUi = (ProductKnowledgeUi) this.owner;
        CheckBox checkBox = (CheckBox) this.spinner;
        JSONArray jSONArray = (JSONArray) this.payload;

        // Nothing is saved unless the user ticked the confirmation box.
        if (checkBox.isChecked()) {
            productKnowledgeUi.checkAccount();
            SessionService sessionService = productKnowledgeUi.session;
            String str = productKnowledgeUi.accountId;
            String string = productKnowledgeUi.pendingMaterial.getString("draftToken");
            // lastTimestamp is narrowed to int and used as the expected products revision.
            // Math.toIntExact throws ArithmeticException outside int range; this happens before
            // the try, so that error is not wrapped.
            int intExact = Math.toIntExact(productKnowledgeUi.lastTimestamp);

            sessionService.checkOutputMode(str);
            try {
                // The import preview must still exist and belong to this account; otherwise the
                // save stops.
                if (sessionService.importDrafts == null || !str.equals(sessionService.importScope)) {
                    throw new IllegalArgumentException("导入预览已失效，请重新选择资料");
                }

                JSONObject products = sessionService.store.loadKnowledge(sessionService.account.getString("account_id"), "products");
                long j = products.optLong("revision", 0L);
                long revision = intExact;
                // Optimistic check: if the stored products revision moved since the preview was
                // built, the import is refused rather than overwriting newer edits.
                if (j != revision) {
                    throw new IllegalArgumentException("商品库已变化，请重新核对导入");
                }

                SampleWindow sampleWindow = sessionService.importDrafts.confirmDraft(string, sessionService.account.getString("account_id"), intExact, jSONArray, new Reviewer(0));
                JSONObject updated = ContinuationHelpers.applyKnowledgeEdit(products, "products", revision, "import", new JSONObject().put("entries", new JSONArray(sampleWindow.samples)));
                sessionService.store.saveKnowledge(sessionService.account.getString("account_id"), "products", updated);

                // Import state is cleared only after saveKnowledge returns, so a failed save
                // leaves the preview in place for another try.
                sessionService.importDrafts.pendingDraft = null;
                sessionService.importDrafts = null;
                sessionService.importScope = "";
                sessionService.status.message = "已保存为商品草稿，审批后才参与同传";

                sessionService.publishStatus();
            } catch (Exception e) {
                throw new IllegalArgumentException("导入未保存：" + SessionService.errorMessage(e));
            }
            // Reached only on success: pendingMaterial is dropped, a toast is shown and the
            // product list is refreshed.
            productKnowledgeUi.pendingMaterial = null;
            productKnowledgeUi.showToast("已入库为商品草稿");

            productKnowledgeUi.showProducts();
        } else {
            RequestHandler2.failIllegalArgument("请先核对资料并勾选确认");
        }
    }
}
