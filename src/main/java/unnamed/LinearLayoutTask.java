/*
 * Deferred UI action with two modes fixed by the constructor used. Built from a LiveCommentPanel,
 * it hands every captured value to runSafely wrapped in a ProductCheckTask. Built from a
 * ProductKnowledgeUi, it rebuilds the container as a numbered button list of the JSON items plus a
 * trailing add button, wiring each item button to an ItemEditTask and the add button to an
 * OrderTask. The shared fields hold different types per mode and are cast back in run.
 */
package unnamed;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LinearLayoutTask implements Runnable {
    /**
     * 0 for the LiveCommentPanel constructor and 1 for the ProductKnowledgeUi one; run treats any
     * non-zero value as the ProductKnowledgeUi mode, and its casts rely on the fields having been
     * filled by the matching constructor.
     */
    public final int kind;
    public final Object context;
    public final LinearLayout container;
    public final JSONArray items;
    public final Object data;
    public final Object input;
    public final Object spinner;
    public final String language;
    public final Object[] extras;

    public LinearLayoutTask(ProductKnowledgeUi productKnowledgeUi, LinearLayout linearLayout, JSONArray jSONArray, String[] strArr, String[] strArr2, int[] iArr, String str, Runnable[] runnableArr) {
        this.kind = 1;
        this.container = linearLayout;
        this.items = jSONArray;
        this.data = strArr;
        this.input = strArr2;
        this.spinner = iArr;
        this.language = str;
        this.extras = runnableArr;
        this.context = productKnowledgeUi;
    }

    public LinearLayoutTask(LiveCommentPanel liveCommentPanel, LinearLayout linearLayout, JSONObject jSONObject, String str, JSONArray jSONArray, EditText editText, Spinner spinner, JSONObject[] jSONObjectArr) {
        this.kind = 0;
        this.context = liveCommentPanel;
        this.container = linearLayout;
        this.data = jSONObject;
        this.language = str;
        this.items = jSONArray;
        this.input = editText;
        this.spinner = spinner;
        this.extras = jSONObjectArr;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object context = this.context;
        Object data = this.data;
        String language = this.language;
        JSONArray jSONArray = this.items;
        Object input = this.input;
        Object spinner = this.spinner;
        Object[] extras = this.extras;
        switch (kind) {
            case 0:
                LiveCommentPanel liveCommentPanel = (LiveCommentPanel) context;
                LinearLayout linearLayout = this.container;
                JSONObject jSONObject = (JSONObject) data;
                EditText editText = (EditText) input;
                Spinner spinner2 = (Spinner) spinner;
                JSONObject[] jSONObjectArr = (JSONObject[]) extras;

                liveCommentPanel.runSafely(new ProductCheckTask(liveCommentPanel, linearLayout, jSONObject, language, jSONArray, editText, spinner2, jSONObjectArr));
                return;
            default:
                ProductKnowledgeUi productKnowledgeUi = (ProductKnowledgeUi) context;
                LinearLayout linearLayout2 = this.container;
                String[] strArr = (String[]) data;
                String[] strArr2 = (String[]) input;
                int[] iArr = (int[]) spinner;
                Runnable[] runnableArr = (Runnable[]) extras;

                // Clearing first makes each run replace the list rather than append to it.
                linearLayout2.removeAllViews();
                int i = 0;
                int length = jSONArray.length();
                while (i < length) {
                    JSONObject optJSONObject = jSONArray.optJSONObject(i);
                    // Entries that are not JSON objects get no button but still use up an index,
                    // so numbers follow array positions: [{"text":"A"}, 5, {"sourceText":"B"}]
                    // shows "1. A" and "3. B"; the label falls back to sourceText when text is
                    // absent.
                    if (optJSONObject != null) {
                        // The same string, int and Runnable arrays go to every ItemEditTask and to
                        // the OrderTask, so all of them share those arrays.
                        productKnowledgeUi.addButton(linearLayout2, i + 1 + ". " + optJSONObject.optString("text", optJSONObject.optString("sourceText")), new ItemEditTask(productKnowledgeUi, jSONArray, i, strArr, strArr2, iArr, language, runnableArr));
                    }
                    i++;
                }
                productKnowledgeUi.addButton(linearLayout2, "添加一条", new OrderTask(productKnowledgeUi, jSONArray, strArr, strArr2, iArr, language, runnableArr));
                return;
        }

    }



}
