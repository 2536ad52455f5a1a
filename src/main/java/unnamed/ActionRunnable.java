/*
 * Runs one of several actions on a LiveCommentPanel, chosen by an integer kind fixed when the
 * runnable is built. Some kinds only rebuild a panel page. Others first change SessionService
 * state or publish its status, then rebuild. Kinds 2 and 3 build settings sub-pages that pass a
 * kind-7 runnable to openSubPage and give the entered widgets to separate save tasks. Any kind
 * outside 0 to 11 reaches the default branch, which clears the session's pending line.
 */
package unnamed;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.dorneto.livetranslator.SessionService;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
    /**
     * Chooses the branch in run. Values 0 to 11 each have their own case, and every other value,
     * negative ones included, falls to the default branch.
     */
    public final int kind;
    public final LiveCommentPanel owner;

    public ActionRunnable(LiveCommentPanel liveCommentPanel, int i) {
        this.kind = i;
        this.owner = liveCommentPanel;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.buildPublicPage();
                return;
            case 1:
                LiveCommentPanel liveCommentPanel = this.owner;
                SessionService sessionService = liveCommentPanel.session;
                MemoryOrganizer memoryOrganizer = sessionService.sessionMemory;
                // The memory is detached from the session before it is closed, so the field is
                // already null even if close throws.
                sessionService.sessionMemory = null;
                if (memoryOrganizer != null) {
                    memoryOrganizer.close();
                }
                // The preference is written only when both an account and a store exist. Without
                // them no new message is set, and the status already held is republished
                // unchanged.
                if (sessionService.account != null && sessionService.store != null) {
                    try {
                        // Read-modify-write: the whole textsettings section is loaded, one flag is
                        // changed, and the same object is saved back under the same account id.
                        JSONObject readSection = sessionService.store.loadKnowledge(sessionService.account.getString("account_id"), "textsettings");
                        readSection.put("contextMemoryEnabled", false);
                        sessionService.store.saveKnowledge(sessionService.account.getString("account_id"), "textsettings", readSection);
                        sessionService.status.message = "本场记忆已关闭并清空";
                    } catch (Exception unused) {
                        // A failure in either the load or the save lands here. The memory stays
                        // closed for this session either way; only the stored preference is in
                        // doubt.
                        sessionService.status.message = "当前记忆已关闭，但偏好保存失败；下次开播前请检查设置";
                    }
                }
                sessionService.publishStatus();
                liveCommentPanel.buildContextMemorySection();
                return;
            case 2:
                LiveCommentPanel liveCommentPanel2 = this.owner;
                SessionService sessionService2 = liveCommentPanel2.session;
                // Kinds 2 and 3 are gated on developer config. Without it only a toast is shown
                // and no page is opened.
                if (!sessionService2.hasDeveloperConfig()) {
                    liveCommentPanel2.showToast("此设置需要先开启开发者选项。");
                    return;
                }
                JSONObject textSettings = sessionService2.textSettings();
                LinearLayout openSubPage = liveCommentPanel2.openSubPage("公屏翻译服务", new ActionRunnable(liveCommentPanel2, 7), true);
                liveCommentPanel2.addTextView(openSubPage, "连接公屏后自动翻译新评论；手动回复在点击预览时翻译。启用本场自动回复后，固定话术也会自动翻译。上述调用均产生服务用量。", 18);
                // The spinner preselects the stored region and falls back to "beijing" when none
                // is saved. REGIONS holds the values, and the two Chinese labels are what the user
                // sees.
                Spinner addSpinner = liveCommentPanel2.addSpinner(openSubPage, "服务地域", LiveCommentPanel.REGIONS, new String[]{"北京", "新加坡"}, textSettings.optString("region", "beijing"));
                EditText addEditText = liveCommentPanel2.addEditText(openSubPage, "工作空间（可留空）", textSettings.optString("workspace"), 128, false, false);
                // The secret field receives only the boolean saying whether a key was saved, not
                // the key itself.
                EditText addSecretField = liveCommentPanel2.addSecretField(openSubPage, "千问 API Key", textSettings.optBoolean("qwenKeySaved"), 4096);
                Spinner addSpinner2 = liveCommentPanel2.addSpinner(openSubPage, "默认回复语言", TranslationChatClient.languageCodes, LiveCommentPanel.LANGUAGE_LABELS, textSettings.optString("targetLanguage", "en"));
                liveCommentPanel2.addTextView(openSubPage, "文本模型：qwen-mt-flash", 16);
                // The save button holds the four widgets and reads their values only when it is
                // tapped.
                liveCommentPanel2.addButton(openSubPage, "保存翻译设置", new DispatchTask3(liveCommentPanel2, addSpinner, addEditText, addSecretField, addSpinner2));
                return;
            case 3:
                LiveCommentPanel liveCommentPanel3 = this.owner;
                SessionService sessionService3 = liveCommentPanel3.session;
                if (!sessionService3.hasDeveloperConfig()) {
                    liveCommentPanel3.showToast("此设置需要先开启开发者选项。");
                    return;
                }
                JSONObject textSettings2 = sessionService3.textSettings();
                LinearLayout openSubPage2 = liveCommentPanel3.openSubPage("Tik.Tools 连接", new ActionRunnable(liveCommentPanel3, 7), true);
                EditText addEditText2 = liveCommentPanel3.addEditText(openSubPage2, "主播账号（不是直播间标题）", textSettings2.optString("channel"), 40, false, false);
                EditText addSecretField2 = liveCommentPanel3.addSecretField(openSubPage2, "Tik.Tools API Key", textSettings2.optBoolean("tikKeySaved"), 1024);
                EditText addSecretField3 = liveCommentPanel3.addSecretField(openSubPage2, "TikTok 登录 Cookie", textSettings2.optBoolean("cookieSaved"), 16384);
                liveCommentPanel3.addTextView(openSubPage2, "凭据加密保存，不在页面回显。Cookie 必须含 sessionid 和 tt-target-idc。", 16);
                // UiTask kind 1 receives the account field and both secret fields for saving.
                liveCommentPanel3.addButton(openSubPage2, "保存 Tik.Tools 设置", new UiTask(liveCommentPanel3, addEditText2, addSecretField2, addSecretField3, 1));
                return;
            case 4:
                LiveCommentPanel liveCommentPanel4 = this.owner;
                liveCommentPanel4.runSafely(new PublicChatAction(liveCommentPanel4, 0));
                return;
            case 5:
                this.owner.buildFrequentIssues();
                return;
            case 6:
                this.owner.handleBack();
                return;
            case 7:
                this.owner.buildConnectionSettings();
                return;
            case 8:
                LiveCommentPanel liveCommentPanel5 = this.owner;
                // Kind 8 clears auto-reply state before running PublicChatAction kind 1. Kind 10
                // runs the same action without clearing anything.
                liveCommentPanel5.session.clearAutoReplyState();
                liveCommentPanel5.showToast("自动回复已暂停");
                liveCommentPanel5.runSafely(new PublicChatAction(liveCommentPanel5, 1));
                return;
            case 9:
                LiveCommentPanel liveCommentPanel6 = this.owner;
                SessionService sessionService4 = liveCommentPanel6.session;
                // The session state is cleared first, so the status published next and the rebuilt
                // public page both reflect the stopped connection.
                sessionService4.clearState();
                sessionService4.status.message = "公屏连接已停止";
                sessionService4.publishStatus();
                liveCommentPanel6.buildPublicPage();
                return;
            case 10:
                LiveCommentPanel liveCommentPanel7 = this.owner;
                liveCommentPanel7.runSafely(new PublicChatAction(liveCommentPanel7, 1));
                return;
            case 11:
                LiveCommentPanel liveCommentPanel8 = this.owner;
                liveCommentPanel8.session.clearAutoReplyState();
                liveCommentPanel8.buildPublicPage();
                return;
            default:
                LiveCommentPanel liveCommentPanel9 = this.owner;
                SessionService sessionService5 = liveCommentPanel9.session;
                // For any unknown kind, the pending line is emptied and published before the
                // public page is rebuilt.
                sessionService5.pendingLine = "";
                sessionService5.publishStatus();
                liveCommentPanel9.buildPublicPage();
                return;
        }
    }
}
