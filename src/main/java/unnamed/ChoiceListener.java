/*
 * A single dialog click listener whose kind field selects one of three actions, with target and
 * argument cast to the types that action expects. Kind 0 runs an export task through the knowledge
 * UI, passing on the clicked index. Kind 1 shows a draft-removal confirmation that carries a
 * removal task for the given rows. Every other kind deletes a connection through the activity's
 * session service and then refreshes the activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ChoiceListener(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The kind must agree with the runtime types of target and argument, or the casts below
        // throw ClassCastException.
        switch (kind) {
            case 0: {
                ProductKnowledgeUi ui = (ProductKnowledgeUi) target;
                JSONObject backup = (JSONObject) argument;
                ui.runGuarded(new ExportTask(which, ui, backup));
                break;
            }

            case 1: {
                ProductKnowledgeUi ui = (ProductKnowledgeUi) target;
                JSONArray rows = (JSONArray) argument;
                ui.confirm("移除草稿", "仅从本次导入移除，原文件不变。", new ScrollRunnable(which, 2, ui, rows));
                break;
            }

            default: {
                MainActivity activity = (MainActivity) target;
                String reference = (String) argument;
                SessionService service = activity.sessionService;
                // Deletion is attempted only when the service allows connection changes and has
                // both an account and a store; otherwise nothing is saved.
                if (service.canChangeConnection() && service.account != null && service.store != null) {
                    try {
                        // Loads the config, removes the reference from it and saves the result
                        // under the account id; any exception in these steps becomes a failure
                        // status message instead of propagating.
                        JSONObject store = service.loadConnectionConfig();
                        store = ResultHelper.removeConnection(reference, store);
                        service.store.saveAccount(service.account.getString("account_id"), store);
                        service.status.message = "连接已删除";
                        service.publishStatus();
                    } catch (Exception error) {
                        service.status.message = "删除失败：" + SessionService.errorMessage(error);
                        service.publishStatus();
                    }
                }
                // The refreshes run whether deletion succeeded, failed or was skipped.
                activity.refreshConnectionList();
                activity.refreshUi();
            }
        }
    }
}
