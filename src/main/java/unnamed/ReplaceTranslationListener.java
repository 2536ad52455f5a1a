/*
 * Handles the confirm button of a correction dialog by reading the source and target terms from
 * the two inputs. It appends them as one correction entry to a copy of the running session's
 * corrections and passes that list to switchVocabulary with the session's current product id. A
 * press with no service bound, or for another account, does nothing. Empty fields show a message
 * and stop there. Otherwise the UI is refreshed whether the switch succeeded or failed.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Confirms a translation correction during a Qwen session: the pair joins a copy of the session
 * corrections and the session switches to a corpus that carries it. After the session stops the
 * corrections become pending term candidates.
 */
public final class ReplaceTranslationListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String accountKey;
    public final EditText sourceInput;
    public final EditText translationInput;
    public final String targetLanguage;

    public ReplaceTranslationListener(MainActivity activity, String accountKey, EditText sourceInput, EditText translationInput,
                                      String targetLanguage) {
        this.activity = activity;
        this.accountKey = accountKey;
        this.sourceInput = sourceInput;
        this.translationInput = translationInput;
        this.targetLanguage = targetLanguage;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SessionService service = activity.sessionService;
        // The dialog can outlive its session, so a service that is gone or now serves another
        // account must not receive this correction.
        if (service == null || !accountKey.equals(service.accountKey())) {
            return;
        }
        String source = sourceInput.getText().toString().trim();
        String target = translationInput.getText().toString().trim();
        if (source.isEmpty() || target.isEmpty()) {
            activity.showMessage("请填写中文原词和目标译法");
            return;
        }
        try {
            // Parsing the text of corrections builds an independent array, so the put below leaves
            // service.corrections itself unchanged.
            JSONArray next = new JSONArray(service.corrections.toString());
            next.put(new JSONObject().put("category", "correction").put("sourceText", source)
                    .put("targetText", target).put("targetLanguage", targetLanguage));
            service.switchVocabulary(service.currentProductId, next);
        } catch (Exception e) {
            activity.showMessage(SessionService.errorMessage(e));
        }
        activity.refreshUi();
    }
}
