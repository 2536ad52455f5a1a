/*
 * Saves one entry edited in a dialog. It copies each input's text into json under the key at the
 * same index and validates the result. It then appends the entry to array or replaces the entry
 * there, dismisses the dialog and runs onSaved. A validation failure goes through
 * RequestHandler2.failIllegalArgument and stops before array, the dialog or onSaved are touched.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.EditText;

import java.time.Instant;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SaveEntryTask implements JsonAction
{
    public final String[] keys;
    public final JSONObject json;
    public final ArrayList inputs;
    public final String type;
    public final JSONObject original;
    public final int position;
    public final JSONArray array;
    public final AlertDialog dialog;
    public final Runnable onSaved;
    
    public SaveEntryTask(final String[] keys, final JSONObject json, final ArrayList inputs, final String type, final JSONObject original, final int position, final JSONArray array, final AlertDialog dialog, final Runnable onSaved) {
        this.keys = keys;
        this.json = json;
        this.inputs = inputs;
        this.type = type;
        this.original = original;
        this.position = position;
        this.array = array;
        this.dialog = dialog;
        this.onSaved = onSaved;
    }
    
    @Override
    public final void run() throws JSONException {
        int i = 0;
        // inputs must have at least as many elements as keys, or get throws
        // IndexOutOfBoundsException.
        while (i < this.keys.length) {
            this.json.put(this.keys[i], (Object)ProductKnowledgeUi.readText((EditText)this.inputs.get(i)));
            ++i;
        }
        // "text" is checked first, and "sourceText" is used only when "text" is absent.
        if (this.json.optString("text", this.json.optString("sourceText")).isEmpty()) {
            RequestHandler2.failIllegalArgument("\u8bf7\u586b\u5199\u5185\u5bb9");
            return;
        }
        // Term entries also need a target text and a language code of at least two characters,
        // such as "en".
        if ("terms".equals(this.type) && (this.json.optString("targetText").isEmpty() || this.json.optString("targetLanguage").length() < 2)) {
            RequestHandler2.failIllegalArgument("\u8bf7\u586b\u5199\u76ee\u6807\u8bd1\u6cd5\u4e0e\u8bed\u8a00\u4ee3\u7801");
            return;
        }
        // Changing a knowledge item's text marks it as manual and stamps the current time in
        // ISO-8601 UTC form.
        if ("knowledgeItems".equals(this.type) && !this.json.optString("text").equals(this.original.optString("text"))) {
            this.json.put("sourceType", (Object)"manual").put("sourceReference", (Object)"\u4eba\u5de5\u7f16\u8f91").put("observedAt", (Object)Instant.now().toString());
        }
        // A negative position appends the entry. Otherwise the entry replaces that index, and
        // JSONArray pads with nulls when the index is past the end.
        if (this.position < 0) {
            this.array.put((Object)this.json);
        }
        else {
            this.array.put(this.position, (Object)this.json);
        }
        this.dialog.dismiss();
        this.onSaved.run();
    }
}
