/*
 * Handles a dialog button click in one of three ways chosen by mode. Mode 0 stores a JSON array in
 * a JSON object under a key and closes the dialog. Mode 1 saves and applies subtitle settings
 * (enabled flag, font size and position). Any other mode switches the session to external audio
 * and finishes onboarding. Both constructors pack their differently typed arguments into the same
 * five Object fields, and onClick casts them back per mode, so each field must hold the type its
 * case expects or the click throws ClassCastException.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 对话框按钮的点击处理：保存 JSON 字段、保存字幕设置或应用外接音频设备。 */
public final class ClickActionListener implements View.OnClickListener {
    public final Object owner;
    public final Object payload;
    public final String key;
    public final Object values;
    public final Object extra;
    public final int mode;

    public ClickActionListener(ProductKnowledgeUi owner, JSONObject array, String key, JSONArray part, AlertDialog dialog) {
        mode = 0;
        this.owner = owner;
        this.payload = array;
        this.key = key;
        this.values = part;
        this.extra = dialog;
    }

    /**
     * tp picks the branch: 1 runs the subtitle settings, and any value other than 0 and 1 runs the
     * external-audio setup.
     */
    public ClickActionListener(MainActivity activity, String accountKey, Object dialog, int[] micOption, Object screen, int tp) {
        mode = tp;
        this.owner = activity;
        this.key = accountKey;
        this.payload = dialog;
        this.values = micOption;
        this.extra = screen;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                ProductKnowledgeUi owner = (ProductKnowledgeUi) this.owner;
                JSONObject array = (JSONObject) payload;
                String key = this.key;
                JSONArray part = (JSONArray) values;
                AlertDialog dialog = (AlertDialog) extra;

                try {
                    // The dialog is dismissed only if put succeeds; on any exception it stays open
                    // and a toast explains the problem.
                    array.put(key, part);
                    dialog.dismiss();
                } catch (NumberFormatException exception) {
                    owner.showToast("请输入有效数字");
                } catch (DateTimeException exception) {
                    owner.showToast("日期请填写为年-月-日，例如 2026-09-12");
                } catch (Exception exception) {
                    // IllegalArgumentException and IllegalStateException show their own message;
                    // any other exception shows a generic retry prompt.
                    owner.showToast(exception instanceof IllegalArgumentException || exception instanceof IllegalStateException
                            ? exception.getMessage() : "操作未完成，请检查内容后重试");
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.owner;
                String accountKey = this.key;
                CompoundButton enabledBox = (CheckBox) this.payload;
                int[] fontSize = (int[]) values;
                String[] position = (String[]) extra;

                // A click with no session, or from a dialog opened for another account, does
                // nothing, not even closing the dialog.
                if (activity.sessionService != null
                        && accountKey.equals(activity.sessionService.accountKey())) {
                    SessionService service = activity.sessionService;
                    boolean checked = enabledBox.isChecked();
                    int size = fontSize[0];
                    String side = position[0];
                    // 字号限定 18–72，位置限定 top / bottom
                    if (service.account != null && service.store != null && size >= 18 && size <= 72) {
                        if (Set.of("top", "bottom").contains(side)) {
                            try {
                                service.store.saveKnowledge(service.account.getString("account_id"), "outputsettings",
                                        new JSONObject().put("enabled", checked).put("fontSize", size)
                                        .put("position", side));
                                // Runs only after saveKnowledge returns, so a failed save skips
                                // applying.
                                service.applySubtitleSettings();
                            } catch (Exception exception) {
                                service.status.message = "字幕设置保存失败";
                                service.publishStatus();
                            }
                        }
                    }
                    // The dialog closed is the activity's current one, not a payload field, and it
                    // closes whether the save succeeded, failed or was skipped.
                    Dialog dialog = activity.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                return;
            }
            default: {
                MainActivity activity = (MainActivity) this.owner;
                String key0 = this.key;
                ArrayList<?> inputs = (ArrayList<?>) this.payload;
                int[] micOption = (int[]) values;
                int[] screen = (int[]) extra;

                if (activity.sessionService != null
                        && key0.equals(activity.sessionService.accountKey())) {
                    // Proceeds when the input list is empty or both selections are non-zero; for
                    // example, two inputs with micOption[0]=3 and screen[0]=0 show the prompt
                    // instead.
                    if (inputs.isEmpty() || (micOption[0] != 0 && screen[0] != 0)) {
                        // External audio, track mode and onboarding completion are applied only
                        // when updateSessionSetting returns true.
                        if (activity.updateSessionSetting("external", "mode")) {
                            activity.sessionService.setExternalAudio(micOption[0], screen[0], true);
                            if (activity.sessionService.hasDeveloperConfig()) {
                                activity.sessionService.setTrackMode("VOICE");
                            }
                            activity.completeOnboarding();
                        }
                    } else {
                        activity.showMessage("请选择麦克风和有线送声设备。");
                    }
                }
                return;
            }
        }
    }
}
