/*
 * Builds a paged product-and-knowledge workspace inside one FrameLayout, where each show or edit
 * method calls buildPage to replace the current page and then adds text, inputs, spinners and
 * buttons. Each button runs a helper runnable built with this instance, and risky actions go
 * through runGuarded, which turns failures into toasts. Stored collections are read per account
 * through loadCollection, which first checks that the signed-in account still matches the one
 * captured at construction. startRecognition gives its worker thread a fresh generation value, and
 * closeAll or cancelRecognition bump it again, stop any unfinished legacy read job and zero the
 * cached key and upload bytes.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the container view and all page state; every page method expects to run on the main thread,
 * because it rebuilds views directly.
 */
public final class ProductKnowledgeUi {
    /**
     * Set by each buildPage call; it is null on the home page, which gets no back button.
     */
    public Runnable backAction;
    /**
     * Set by buildPage; only the rule and term editors pass true.
     */
    public boolean formMode;
    /**
     * Raised by startRecognition and lowered again by closeAll and cancelRecognition.
     */
    public boolean busy;
    public JSONObject pendingMaterial;
    /** The products revision the pending import was drafted against. */
    public long lastTimestamp;
    /** The notice shown at the top of the import review page. */
    public String lastError = "";
    public long importedRevision;
    /**
     * Incremented by startRecognition, which hands the new value to its worker as a request id,
     * and by closeAll and cancelRecognition; volatile makes each write visible to other threads.
     */
    public volatile long generation;
    /**
     * Bytes of the file waiting for upload consent; any array dropped from here is zero-filled
     * first.
     */
    public byte[] uploadBytes;
    /**
     * The upload confirmation dialog from confirmUpload, kept so closeAll can dismiss it.
     */
    public AlertDialog dialog;
    /**
     * The API key input from showOcrSettings, kept so closeAll can blank it.
     */
    public EditText keyField;
    /**
     * Legacy read job; closeAll and cancelRecognition clean it up only while it is not complete.
     */
    public LegacyImportWebLoader recognitionJob;
    /**
     * Read and replaced under this object's monitor by the synchronized clear methods, which
     * zero-fill it and reset cachedKeyAccount and cachedKeyRegion with it.
     */
    public byte[] cachedKey;
    public long importRevision;
    /** The generation and account a legacy (XLS/TIFF) read was started for. */
    public long startedAt;
    public String cachedMeta = "";
    /** The file name of that legacy read; the converted result is named after it. */
    public String keyId = "";
    public long importTimestamp;
    /**
     * Posts work to the main looper, where views may be touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String statusText = "";
    public String pendingImportText = "";
    public String pendingImportSource = "";
    public String cachedKeyAccount = "";
    public String cachedKeyRegion = "";
    public final MainActivity activity;
    public final SessionService session;
    public final ActivityHolder listener;
    public final FrameLayout container;
    /**
     * Captured once in the constructor; checkAccount compares every later read against it.
     */
    public String accountId;

    /**
     * The home page is built before the constructor returns, so the container already holds
     * content when the caller attaches it.
     */
    public ProductKnowledgeUi(MainActivity activity, SessionService session, ActivityHolder listener) {
        this.activity = activity;
        this.session = session;
        this.listener = listener;
        container = new FrameLayout(activity);
        // Remember the account this workspace belongs to.
        accountId = session.accountKey();
        showHome();
    }

    /** Splits text into trimmed non-blank lines, failing when there are more than maxCount. */
    public static JSONArray splitLines(int maxCount, String text) {
        JSONArray lines = new JSONArray();
        for (String line : text.split("\\R")) {
            if (!line.trim().isEmpty()) {
                lines.put(line.trim());
            }
        }
        if (lines.length() <= maxCount) {
            return lines;
        }
        RequestHandler2.failIllegalArgument(AppUtil.concatIntAndTwoStrings(maxCount, "\u6761\u76ee\u8d85\u8fc7 ", " \u6761"));
        // Reached only if the failure call returns instead of throwing.
        return null;
    }

    /**
     * Only "approved" and "disabled" get their own labels; every other value, including an empty
     * or unknown status, gets the draft label.
     */
    public static String statusLabel(String status) {
        if ("approved".equals(status)) {
            return "\u5df2\u5ba1\u6279";
        }
        if ("disabled".equals(status)) {
            return "\u5df2\u505c\u7528";
        }
        return "\u8349\u7a3f\u5f85\u5ba1\u6279";
    }

    public static String readText(EditText input) {
        return AppUtil.getTrimmedText(input);
    }

    /**
     * Static entry that rebuilds section mode 0 under the same toast handling as other actions.
     */
    public static void reload(ProductKnowledgeUi ui) {
        ui.runGuarded(new SectionBuilder(ui, 0));
    }

    /**
     * Zero stands for "no date" and becomes an empty string. Any other value is turned into an ISO
     * year-month-day string in the device's default zone, which is the format parseDate reads
     * back.
     */
    public static String formatDate(long millis) {
        if (millis == 0L) {
            return "";
        }
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /**
     * A blank field gives 0, which formatDate turns back into a blank field, so an empty date
     * survives an edit round trip. Malformed text throws DateTimeParseException, a
     * DateTimeException, and runGuarded shows the date-format toast for it.
     */
    public static long parseDate(EditText input) {
        if (readText(input).isEmpty()) {
            return 0L;
        }
        // The date becomes the start of that day in the default zone. A date parsed here and
        // passed to formatDate yields the same day again.
        return LocalDate.parse(input.getText().toString().trim()).atStartOfDay(ZoneId.systemDefault()).toInstant()
                .toEpochMilli();
    }

    /**
     * Builds a reference holding only the item's id; a missing id becomes an empty string because
     * optString is used.
     */
    public static JSONObject idReference(JSONObject item) {
        try {
            return new JSONObject().put("id", item.optString("id"));
        } catch (Exception e) {
            RequestHandler2.failIllegalArgument("\u8d44\u6599\u6807\u8bc6\u65e0\u6548");
            return null;
        }
    }

    /**
     * Display inverse of splitLines: one element per line. A null array gives an empty string, and
     * a null element becomes an empty line through optString.
     */
    public static String joinLines(JSONArray values) {
        if (values == null) {
            return "";
        }
        ArrayList<String> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            result.add(values.optString(index));
        }
        return String.join("\n", result);
    }

    /**
     * Removing all views first means only one page is ever shown. The returned column is where
     * callers append their content, below the optional back button and the size 26 title.
     */
    public final LinearLayout buildPage(String title, Runnable back, boolean isForm) {
        this.backAction = back;
        this.formMode = isForm;
        ViewGroup container = this.container;
        container.removeAllViews();
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout page = createColumn();
        page.setPadding(dp(20), dp(16), dp(20), dp(24));
        scroll.addView(page);
        container.addView(scroll);
        if (back != null) {
            addButton(page, "\u8fd4\u56de", new EditorActionRunnable(this, 2));
        }
        addText(page, title, 26);
        return page;
    }

    /**
     * The collection revision is read once and handed to the review tasks together with the
     * product. Edit and history buttons appear for every status. Approved products also get two
     * action buttons, drafts get a review button, and any other status (for example "disabled")
     * ends with explanatory text only.
     */
    public final void showProduct(JSONObject collection, JSONObject product) {
        long revision = collection.optLong("revision");
        LinearLayout page = buildPage(product.optString("name"), new EditorActionRunnable(this, 15), false);
        addText(page,
                "\u5546\u54c1\u7f16\u53f7\uff1a" + product.optString("sku") + "\n" + statusLabel(product.optString("status"))
                + " \u00b7 \u7248\u672c " + product.optInt("version"), 18);
        addText(page, product.optString("summary", "\u6682\u65e0\u7b80\u4ecb"), 18);
        addButton(page, "\u7f16\u8f91\u8d44\u6599", new DialogActionTask(this, collection, product, 11));
        addButton(page, "\u67e5\u770b\u5386\u53f2\u5e76\u6062\u590d", new DialogActionTask(this, collection, product, 12));
        if ("approved".equals(product.optString("status"))) {
            addButton(page, "\u8bbe\u4e3a\u5f53\u524d\u5546\u54c1", new IndexedRunnable(8, this, product));
            addButton(page, "\u505c\u7528\u5546\u54c1", new ProductReviewTask(this, revision, product, 1));
            return;
        }
        if ("draft".equals(product.optString("status"))) {
            addButton(page, "\u5ba1\u6279\u5546\u54c1", new ProductReviewTask(this, revision, product, 2));
            return;
        }
        addText(page,
                "\u91cd\u65b0\u542f\u7528\uff1a\u7f16\u8f91\u5e76\u4fdd\u5b58\u4e3a\u8349\u7a3f\uff0c\u518d\u5ba1\u6279\u3002",
                18);
    }

    public final void showProducts() {
        runGuarded(new SectionBuilder(this, 2));
    }

    /** Fails when the signed-in account is missing or differs from the one this workspace was opened for. */
    public final void checkAccount() {
        if (!accountId.isEmpty() && accountId.equals(session.accountKey())) {
            return;
        }
        RequestHandler2.failIllegalArgument("\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u540e\u91cd\u65b0\u6253\u5f00\u8d44\u6599");
    }

    /**
     * The page is replaced before the worker thread starts, and the status TextView and the new
     * request id are handed to that task.
     */
    public final void startRecognition(String fileName, byte[] data, String mime, long size, CloudProductImporter ocrSession) {
        busy = true;
        // The increment happens before the value is captured. If generation is 4, it becomes 5 and
        // requestId is 5; a later closeAll makes it 6, so that requestId no longer equals the
        // current generation.
        long requestId = generation = 1L + generation;
        LinearLayout page = buildPage("\u6b63\u5728\u8bc6\u522b\u8d44\u6599", new EditorActionRunnable(this, 16), false);
        TextView statusView = new TextView(activity);
        statusView.setTextSize(18.0F);
        statusView.setText("\u6b63\u5728\u672c\u673a\u51c6\u5907\u8d44\u6599\u2026");
        page.addView(statusView);
        addButton(page, "\u53d6\u6d88\u540e\u7eed\u8bc6\u522b", new EditorActionRunnable(this, 17));
        new Thread(new SessionTask4(this, fileName, data, requestId, mime, statusView, ocrSession, size),
                "knowledge-cloud").start();
    }

    /**
     * setTextSize(int) is taken as scaled pixels. Line spacing adds dp(3) extra on top of a 1.1
     * multiplier, and vertical padding is 8dp on each side.
     */
    public final void addText(LinearLayout parent, String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(-15195078);
        view.setLineSpacing(dp(3), 1.1F);
        view.setPadding(0, dp(8), 0, dp(8));
        parent.addView(view);
    }

    /**
     * A null message, for example from an exception without one, falls back to a fixed text.
     * Duration 1 is Toast.LENGTH_LONG.
     */
    public final void showToast(String message) {
        String text = message == null ? "\u64cd\u4f5c\u672a\u5b8c\u6210" : message;
        Toast.makeText(activity, text, 1).show();
    }

    /**
     * The catch order matters: NumberFormatException is a subclass of IllegalArgumentException, so
     * catching it first shows the number hint instead of its raw message. Other
     * IllegalArgumentException and IllegalStateException messages are shown as they are, null ones
     * through showToast's fallback. Any other Exception gets a generic text, and Errors are not
     * caught.
     */
    public final void runGuarded(JsonAction action) {
        try {
            action.run();
            return;
        } catch (NumberFormatException e) {
            showToast("\u8bf7\u8f93\u5165\u6709\u6548\u6570\u5b57");
        } catch (DateTimeException e) {
            showToast("\u65e5\u671f\u8bf7\u586b\u5199\u4e3a\u5e74-\u6708-\u65e5\uff0c\u4f8b\u5982 2026-09-12");
        } catch (Exception e) {
            showToast(!(e instanceof IllegalArgumentException) && !(e instanceof IllegalStateException)
                    ? "\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5\u5185\u5bb9\u540e\u91cd\u8bd5"
                    : e.getMessage());
        }
    }

    /**
     * The button fills the row width with wrapped height and a 48dp minimum touch height. Its
     * click runs the action through RunnableClickListener.
     */
    public final void addButton(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setTextSize(18.0F);
        button.setAllCaps(false);
        button.setTextColor(-15249498);
        button.setMinHeight(dp(48));
        button.setOnClickListener(new RunnableClickListener(action, 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8);
        parent.addView(button, params);
    }

    /** Cancels any running recognition and wipes the cached key, upload bytes and key field. */
    public final void closeAll() {
        generation += 1L;
        busy = false;
        LegacyImportWebLoader job = this.recognitionJob;
        if (job != null && !job.complete) {
            // The state change only happens when the job's task reports finished; state 2 is moved
            // to 5 and other values are left alone.
            if (job.task != null && job.task.isFinished()) {
                ReadTask state = job.task;
                // Locking on the task object keeps this check-then-set from interleaving with
                // other code that locks the same object.
                synchronized (state) {
                    if (state.state == 2) {
                        state.state = 5;
                    }
                }
            }
            job.cleanup(false);
        }
        clearCachedKey();
        SessionService session = this.session;
        CloudProductImporter ocrSession = session.ocrSession;
        if (ocrSession != null) {
            ocrSession.close();
        }
        session.ocrSession = null;
        byte[] upload = this.uploadBytes;
        if (upload != null) {
            Arrays.fill(upload, (byte) 0);
            this.uploadBytes = null;
        }
        Dialog current = this.dialog;
        if (current != null) {
            current.dismiss();
            this.dialog = null;
        }
        TextView field = this.keyField;
        if (field != null) {
            field.setText("");
        }
    }

    /**
     * Same stop sequence as the start of closeAll, except cleanup gets true. The OCR session,
     * upload bytes, dialog and key field are left as they are.
     */
    public final void cancelRecognition() {
        generation += 1L;
        busy = false;
        LegacyImportWebLoader job = this.recognitionJob;
        if (job != null && !job.complete) {
            if (job.task != null && job.task.isFinished()) {
                ReadTask state = job.task;
                synchronized (state) {
                    if (state.state == 2) {
                        state.state = 5;
                    }
                }
            }
            job.cleanup(true);
        }
        clearCachedKey();
    }

    /**
     * Uses the same 48dp minimum height and text styling as buttons and inputs.
     */
    public final CheckBox addCheckBox(LinearLayout parent, String label, boolean checked) {
        CheckBox box = new CheckBox(activity);
        box.setText(label);
        box.setTextSize(18.0F);
        box.setTextColor(-15195078);
        box.setChecked(checked);
        box.setMinHeight(dp(48));
        parent.addView(box);
        return box;
    }

    /**
     * values and labels are parallel arrays: the spinner shows labels, and the caller maps the
     * selected position back through values. If nothing matches, the selection stays at position
     * 0; with duplicate values, the last match wins.
     */
    public final Spinner addSpinner(LinearLayout parent, String label, String[] values, String[] labels, String selected) {
        addText(parent, label, 16);
        MainActivity activity = this.activity;
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(selected)) {
                spinner.setSelection(index);
            }
        }
        spinner.setMinimumHeight(dp(48));
        parent.addView(spinner);
        return spinner;
    }

    /**
     * Zero-fills the array before dropping the reference. Account and region are reset only when a
     * key was actually cached.
     */
    public final synchronized void clearCachedKey() {
        byte[] key = this.cachedKey;
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            this.cachedKey = null;
            cachedKeyAccount = "";
            cachedKeyRegion = "";
        }
    }

    /**
     * Compares by identity, not content, so a caller holding an older array clears nothing once a
     * different key array has been cached.
     */
    public final synchronized void clearCachedKeyIf(byte[] key) {
        if (key != null && cachedKey == key) {
            clearCachedKey();
        }
    }

    /**
     * Without developer configuration only a toast is shown. Otherwise the region spinner defaults
     * to "beijing" and the key input starts blank; its label depends on keySaved. The input is
     * stored in keyField so closeAll can blank it, and the save task gets the spinner, workspace
     * input and key field.
     */
    public final void showOcrSettings() {
        SessionService session = this.session;
        if (!session.hasDeveloperConfig()) {
            showToast("\u4e91\u7aef\u6574\u7406\u6682\u672a\u5f00\u653e\uff0c\u8bf7\u4f7f\u7528\u672c\u5730\u8d44\u6599\u5bfc\u5165\u3002");
            return;
        }
        JSONObject settings = session.ocrSettings();
        LinearLayout page = buildPage("\u4e91\u7aef\u8d44\u6599\u8bc6\u522b", new EditorActionRunnable(this, 0), false);
        addText(page,
                "\u4ec5\u5728\u9010\u6b21\u786e\u8ba4\u4e0a\u4f20\u540e\u8c03\u7528\u3002\u5bc6\u94a5\u52a0\u5bc6\u4fdd\u5b58\u5728\u5f53\u524d\u8d26\u53f7\u4e2d\uff1b\u533a\u57df\u5e94\u4e0e\u5bc6\u94a5\u6240\u5c5e\u533a\u57df\u4e00\u81f4\u3002",
                18);
        Spinner regionPicker = addSpinner(page, "\u670d\u52a1\u533a\u57df", new String[]{"beijing", "singapore"},
                new String[]{"\u4e2d\u56fd\u5185\u5730\uff08\u5317\u4eac\uff09", "\u65b0\u52a0\u5761"},
                settings.optString("region", "beijing"));
        EditText workspaceInput = addInput(128, page, "\u4e1a\u52a1\u7a7a\u95f4\uff08\u9ed8\u8ba4\u7a7a\u95f4\u53ef\u7559\u7a7a\uff09",
                settings.optString("workspace"), false);
        EditText keyInput = addInput(4096, page,
                settings.optBoolean("keySaved")
                ? "API \u5bc6\u94a5\uff08\u5df2\u4fdd\u5b58\uff1b\u7559\u7a7a\u6cbf\u7528\uff09" : "API \u5bc6\u94a5",
                "", false);
        this.keyField = keyInput;
        // Text password input, never saved into instance state.
        keyInput.setInputType(129);
        this.keyField.setSaveEnabled(false);
        EditText field = this.keyField;
        addText(page,
                "\u56fe\u7247\u8bc6\u522b\uff1aqwen-vl-ocr-2025-11-20\n\u5546\u54c1\u6574\u7406\uff1aqwen3-30b-a3b-instruct-2507\n\u4e24\u9879\u6309\u5404\u81ea\u8f93\u5165\u4e0e\u8f93\u51fa\u7528\u91cf\u8ba1\u8d39\uff0c\u5b9e\u9645\u91d1\u989d\u4ee5\u670d\u52a1\u5546\u8d26\u5355\u4e3a\u51c6\u3002",
                17);
        addButton(page, "\u4fdd\u5b58\u8bc6\u522b\u8bbe\u7f6e", new UiTask(this, regionPicker, workspaceInput, field, 4));
    }

    /**
     * Orientation 1 is LinearLayout.VERTICAL; every page and dialog body is built from such a
     * column.
     */
    public final LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(1);
        return column;
    }

    /**
     * The negative button has no listener, so it only dismisses; the positive button runs action
     * through DialogClickAdapter.
     */
    public final void confirm(String title, String message, Runnable action) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u786e\u8ba4", new DialogClickAdapter(3, action)).show();
    }

    /**
     * Converts density-independent pixels to pixels and rounds. At density 2.75, dp(20) is 55 and
     * dp(3) is 8.25, which rounds to 8.
     */
    public final int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Fields are prefilled from the rule, with defaults "global", "und", "contains-any" and "low"
     * when keys are absent. The date inputs allow 10 characters, exactly a year-month-day string.
     * The matchModes and riskLevels arrays go to the submit runnable so spinner positions can be
     * mapped back to stored values.
     */
    public final void editRule(JSONObject collection, JSONObject rule) {
        LinearLayout page = buildPage("\u7f16\u8f91\u5e02\u573a\u89c4\u5219", new EditorActionRunnable(this, 1), true);
        EditText marketInput = addInput(80, page, "\u5e02\u573a\uff08global \u8868\u793a\u6240\u6709\u5e02\u573a\uff09",
                rule.optString("market", "global"), false);
        EditText languageInput = addInput(40, page, "\u8bed\u8a00\uff08und \u8868\u793a\u6240\u6709\u8bed\u8a00\uff09",
                rule.optString("language", "und"), false);
        EditText termsInput = addInput(1452, page,
                "\u89c4\u5219\u8bcd\uff08\u6bcf\u884c\u4e00\u4e2a\uff0c\u6700\u591a 12 \u4e2a\uff09",
                joinLines(rule.optJSONArray("terms")), true);
        String[] matchModes = {"contains-any", "contains-all", "equals"};
        Spinner matchPicker = addSpinner(page, "\u5339\u914d\u65b9\u5f0f", matchModes,
                new String[]{"\u5305\u542b\u4efb\u4e00\u8bcd", "\u5305\u542b\u5168\u90e8\u8bcd",
                "\u6574\u53e5\u5b8c\u5168\u76f8\u540c"}, rule.optString("matchMode", "contains-any"));
        String[] riskLevels = {"low", "medium", "high"};
        Spinner riskPicker = addSpinner(page, "\u98ce\u9669\u7b49\u7ea7", riskLevels, new String[]{"\u4f4e", "\u4e2d", "\u9ad8"},
                rule.optString("riskLevel", "low"));
        EditText reasonInput = addInput(200, page, "\u63d0\u793a\u539f\u56e0", rule.optString("reason"), true);
        EditText actionInput = addInput(200, page, "\u5efa\u8bae\u5904\u7406", rule.optString("suggestedAction"), true);
        EditText validFromInput = addInput(10, page, "\u751f\u6548\u65e5\u671f\uff08\u5e74-\u6708-\u65e5\uff0c\u53ef\u7a7a\uff09",
                formatDate(rule.optLong("validFrom")), false);
        EditText validUntilInput = addInput(10, page,
                "\u5931\u6548\u65e5\u671f\uff08\u8be5\u65e5\u96f6\u70b9\u5931\u6548\uff0c\u53ef\u7a7a\uff09",
                formatDate(rule.optLong("validUntil")), false);
        addButton(page, "\u4fdd\u5b58\u4e3a\u8349\u7a3f",
                new SubmitFormRunnable(this, rule, marketInput, languageInput, termsInput, matchModes, matchPicker,
                riskLevels, riskPicker, reasonInput, actionInput, validFromInput, validUntilInput, collection));
    }

    /**
     * The category array is passed on along with its spinner for the same position-to-value
     * mapping. Priority is stored as text, defaults to "70" and is limited to three characters.
     * The enabled box defaults to checked when the term has no "enabled" key.
     */
    public final void editTerm(JSONObject collection, JSONObject term) {
        LinearLayout page = buildPage("\u7f16\u8f91\u4e13\u7528\u8bcd", new EditorActionRunnable(this, 18), true);
        String[] categories = {"term", "product", "name", "place", "correction"};
        Spinner categoryPicker = addSpinner(page, "\u7c7b\u522b", categories,
                new String[]{"\u4e13\u7528\u8bcd", "\u5546\u54c1", "\u4eba\u540d", "\u5730\u540d", "\u7ea0\u9519"},
                term.optString("category", "term"));
        EditText sourceInput = addInput(120, page, "\u6e90\u8bcd\uff08\u5fc5\u586b\uff09", term.optString("sourceText"), false);
        EditText targetInput = addInput(300, page, "\u76ee\u6807\u8bd1\u6cd5\uff08\u5fc5\u586b\uff09",
                term.optString("targetText"), true);
        EditText languageInput = addInput(20, page, "\u76ee\u6807\u8bed\u8a00\u4ee3\u7801\uff08\u5982 en\uff09",
                term.optString("targetLanguage", "en"), false);
        EditText priorityInput = addInput(3, page, "\u4f18\u5148\u7ea7\uff080\u2013100\uff09", term.optString("priority", "70"),
                false);
        CheckBox enabledBox = addCheckBox(page, "\u542f\u7528\uff08\u4fdd\u5b58\u540e\u4ecd\u9700\u5ba1\u6279\uff09",
                term.optBoolean("enabled", true));
        addText(page,
                "\u9002\u7528\u8303\u56f4\u7559\u7a7a\u8868\u793a\u4e0d\u9650\u5236\uff1b\u5546\u54c1\u8303\u56f4\u586b\u5199\u5546\u54c1\u6807\u8bc6\u3002",
                18);
        EditText shopInput = addInput(80, page, "\u5e97\u94fa", term.optString("shop"), false);
        EditText productInput = addInput(80, page, "\u5546\u54c1\u6807\u8bc6", term.optString("product"), false);
        EditText presenterInput = addInput(80, page, "\u4e3b\u64ad", term.optString("presenter"), false);
        EditText activityInput = addInput(80, page, "\u6d3b\u52a8", term.optString("activity"), false);
        EditText validFromInput = addInput(10, page,
                "\u751f\u6548\u65e5\u671f\uff08\u5e74-\u6708-\u65e5\uff0c\u7a7a\u8868\u793a\u7acb\u5373\uff09",
                formatDate(term.optLong("validFrom")), false);
        EditText validUntilInput = addInput(10, page,
                "\u5931\u6548\u65e5\u671f\uff08\u8be5\u65e5\u96f6\u70b9\u5931\u6548\uff0c\u7a7a\u8868\u793a\u4e0d\u9650\uff09",
                formatDate(term.optLong("validUntil")), false);
        addButton(page, "\u4fdd\u5b58\u4e3a\u5f85\u5ba1\u6279",
                new TermSaveRunnable(this, term, categories, categoryPicker, sourceInput, targetInput, languageInput,
                priorityInput, enabledBox, shopInput, productInput, presenterInput, activityInput, validFromInput,
                validUntilInput, collection));
    }

    /**
     * Input type 1 is TYPE_CLASS_TEXT, and 131072 adds TYPE_TEXT_FLAG_MULTI_LINE for multi-line
     * fields, which show 2 to 5 lines. The length filter is installed before setText, so an
     * initial value longer than maxLength is truncated. Disabling save keeps typed contents from
     * being restored from instance state.
     */
    public final EditText addInput(int maxLength, LinearLayout parent, String label, String value, boolean multiLine) {
        addText(parent, label, 16);
        EditText input = new EditText(activity);
        input.setTextSize(18.0F);
        input.setTextColor(-15195078);
        input.setInputType((multiLine ? 131072 : 0) | 1);
        input.setSingleLine(!multiLine);
        if (multiLine) {
            input.setMinLines(2);
            input.setMaxLines(5);
        }
        input.setMinHeight(dp(48));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setSaveEnabled(false);
        input.setText(value);
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    /**
     * The home page has no back action. When no account was captured, it shows only a sign-in hint
     * and no navigation buttons.
     */
    public final void showHome() {
        LinearLayout page = buildPage("\u5546\u54c1\u4e0e\u77e5\u8bc6", null, false);
        if (accountId.isEmpty()) {
            addText(page,
                    "\u8bf7\u5148\u5230\u201c\u6211\u7684\u201d\u767b\u5f55\uff0c\u8d44\u6599\u6309\u8d26\u53f7\u5206\u522b\u4fdd\u5b58\u3002",
                    18);
            return;
        }
        addText(page,
                "\u9009\u62e9\u8981\u7ef4\u62a4\u7684\u8d44\u6599\u3002\u4fee\u6539\u5148\u4fdd\u5b58\u4e3a\u8349\u7a3f\uff0c\u5ba1\u6279\u540e\u624d\u53c2\u4e0e\u540e\u7eed\u76f4\u64ad\u3002",
                18);
        addButton(page, "\u5546\u54c1\u5e93", new EditorActionRunnable(this, 15));
        addButton(page, "\u4e13\u7528\u8bcd", new EditorActionRunnable(this, 18));
        addButton(page, "\u8d44\u6599\u5bfc\u5165", new EditorActionRunnable(this, 0));
        addButton(page, "\u5e02\u573a\u89c4\u5219", new EditorActionRunnable(this, 1));
    }

    public final void reloadTerms() {
        runGuarded(new SectionBuilder(this, 3));
    }

    /**
     * The continue button appears only while pendingMaterial is set, and both cloud buttons appear
     * only with developer configuration. The local file and legacy format buttons are shown in
     * every case.
     */
    public final void showImport() {
        LinearLayout page = buildPage("\u8d44\u6599\u5bfc\u5165", new EditorActionRunnable(this, 3), false);
        addText(page,
                "\u5546\u54c1\u6807\u51c6 JSON / CSV\uff1a\u4fdd\u7559\u7ed3\u6784\uff0c\u9010\u9879\u6838\u5bf9\u540e\u5165\u5e93\u3002\nTXT / DOCX / XLSX\uff1a\u4ec5\u5728\u672c\u673a\u8bfb\u53d6\u6587\u5b57\uff1b\u4e0d\u8bc6\u522b\u626b\u63cf\u56fe\u7247\uff0c\u4e0d\u81ea\u52a8\u62c6\u5206\u5546\u54c1\u3002",
                18);
        addText(page,
                "\u9700\u8981\u6309\u5546\u54c1\u6574\u7406\u65f6\uff0c\u53ef\u9009\u62e9\u4e91\u7aef\u6574\u7406\uff1aTXT / DOCX / XLSX \u5148\u672c\u5730\u53d6\u5b57\uff0cOffice \u5185 PNG/JPEG \u56fe\u7247\u4e0e PDF / \u56fe\u7247\u53ef\u8bc6\u522b\u3002\u6bcf\u6b21\u786e\u8ba4\u4e0a\u4f20\u8303\u56f4\u4e0e\u8d39\u7528\u540e\u5f00\u59cb\u3002",
                18);
        if (pendingMaterial != null) {
            addButton(page, "\u7ee7\u7eed\u6838\u5bf9\u5df2\u9009\u8d44\u6599", new EditorActionRunnable(this, 4));
        }
        addButton(page, "\u9009\u62e9\u5546\u54c1\u8d44\u6599\u6587\u4ef6", new EditorActionRunnable(this, 5));
        SessionService session = this.session;
        if (session.hasDeveloperConfig()) {
            addButton(page, "\u9009\u62e9\u8d44\u6599\u8fdb\u884c\u4e91\u7aef\u5546\u54c1\u6574\u7406", new EditorActionRunnable(this, 6));
        }
        addButton(page, "\u9009\u62e9\u65e7\u7248 XLS / TIFF\uff08\u53d7\u9650\u672c\u673a\u8bfb\u53d6\uff09",
                new EditorActionRunnable(this, 7));
        addText(page,
                "\u65e7\u7248 XLS \u5728\u672c\u673a\u53d7\u9650\u73af\u5883\u8bfb\u53d6\u5de5\u4f5c\u8868\u4e0e\u7f13\u5b58\u503c\uff0c\u7ed3\u679c\u8fdb\u5f85\u6838\u5bf9\u8349\u7a3f\uff1b\u5355\u9875 TIFF \u89e3\u7801\u540e\u8f6c PNG\uff0c\u7ecf\u9010\u6587\u4ef6\u540c\u610f\u540e\u624d\u4e0a\u4f20\u8bc6\u522b\u3002\u65e7\u7248 DOC \u8bf7\u5148\u8f6c\u6362\u683c\u5f0f\u3002",
                16);
        if (session.hasDeveloperConfig()) {
            addButton(page, "\u4e91\u7aef\u8bc6\u522b\u8bbe\u7f6e", new EditorActionRunnable(this, 8));
        }
    }

    /**
     * A stored collection without "revision" is treated as empty. "products" gets the catalog from
     * ContinuationHelpers, "terms" gets schemaVersion 1, revision 0 and an empty "entries" array,
     * and any other kind gets an empty "rules" array, e.g.
     * {"schemaVersion":1,"revision":0,"rules":[]}.
     */
    public final JSONObject loadCollection(String kind) throws JSONException {
        checkAccount();
        JSONObject collection = session.readKnowledge(kind);
        if (!collection.has("revision")) {
            if ("products".equals(kind)) {
                return ContinuationHelpers.emptyProductCatalog();
            }
            collection = new JSONObject().put("schemaVersion", 1).put("revision", 0)
                    .put("terms".equals(kind) ? "entries" : "rules", new JSONArray());
        }
        return collection;
    }

    /**
     * Runs the save under runGuarded, so validation failures thrown by the task become toasts.
     */
    public final void submitSave(String kind, long revision, String message, JSONObject collection, Runnable after) {
        runGuarded(new CollectionSaveTask(this, kind, revision, message, collection, after));
    }

    /**
     * Takes ownership of data: it is zero-filled on both early exits, and otherwise kept in
     * uploadBytes until the dialog's listeners act on it.
     */
    public final void confirmUpload(String fileName, byte[] data, int count, String mime, long size) {
        SessionService session = this.session;
        if (!session.hasDeveloperConfig()) {
            Arrays.fill(data, (byte) 0);
            showToast("\u6b64\u8d44\u6599\u9700\u8981\u4e91\u7aef\u8bc6\u522b\uff0c\u666e\u901a\u8d26\u53f7\u6682\u672a\u5f00\u653e\u3002\u8bf7\u6539\u7528\u672c\u5730\u6587\u5b57\u8d44\u6599\u3002");
            return;
        }
        byte[] previous = this.uploadBytes;
        if (previous != null) {
            // The earlier pending upload is wiped before its reference is overwritten.
            Arrays.fill(previous, (byte) 0);
        }
        this.uploadBytes = data;
        JSONObject settings = session.ocrSettings();
        String regionLabel = "singapore".equals(settings.optString("region")) ? "\u65b0\u52a0\u5761"
                : "\u4e2d\u56fd\u5185\u5730\uff08\u5317\u4eac\uff09";
        // Without a saved key, the new bytes are wiped and dropped and the user is sent to the
        // settings page.
        if (!settings.optBoolean("keySaved")) {
            Arrays.fill(data, (byte) 0);
            this.uploadBytes = null;
            showToast("\u8bf7\u5148\u4fdd\u5b58\u4e91\u7aef\u8bc6\u522b\u8bbe\u7f6e\uff0c\u518d\u91cd\u65b0\u9009\u62e9\u8d44\u6599");
            showOcrSettings();
            return;
        }
        LinearLayout content = createColumn();
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        // Office text documents count one local text region plus embedded images, so count 4 reads
        // as 3 images; other files show count as a page count.
        boolean officeDocument = DocumentImporter.isTextDocument(fileName);
        addText(content,
                new StringBuilder().append(fileName).append("\n")
                .append(officeDocument
                ? "\u672c\u5730\u6587\u5b57\u533a\u57df 1 \u4efd\uff0c\u5d4c\u5165\u56fe\u7247 " + (count - 1) + " \u5f20"
                : AppUtil.concatIntAndTwoStrings(count, "\u5171 ", " \u9875")).append("\uff1b\u4e0a\u4f20\u5230").append(regionLabel).append("\u3002")
                .toString(), 18);
        addText(content,
                officeDocument
                ? "\u5148\u5728\u672c\u673a\u8bfb\u53d6\u6b63\u6587\u6216\u5355\u5143\u683c\u7f13\u5b58\u503c\uff0c\u5d4c\u5165 PNG/JPEG \u56fe\u7247\u4e0a\u4f20\u8bc6\u522b\uff0c\u6240\u5f97\u6587\u5b57\u4e0a\u4f20\u6574\u7406\u5546\u54c1\u3002\u4e0d\u4f1a\u6267\u884c\u5b8f\u3001\u516c\u5f0f\u6216\u4e0b\u8f7d\u5916\u94fe\uff1b\u4e0d\u5b8c\u6574\u590d\u539f\u6392\u7248\u3001\u9875\u7709\u811a\u6ce8\u6216\u56fe\u7247\u4e0e\u5355\u5143\u683c\u4f4d\u7f6e\uff0c\u8bf7\u5bf9\u7167\u539f\u6587\u4ef6\u3002"
                : "\u624b\u673a\u7cfb\u7edf\u652f\u6301\u65f6\uff0c\u7eaf\u6587\u5b57 PDF \u9875\u5148\u5728\u672c\u673a\u8bfb\u53d6\uff1b\u5176\u4ed6\u9875\u4e0a\u4f20\u56fe\u7247\u8bc6\u522b\u3002\u6240\u5f97\u6587\u5b57\u4f1a\u4e0a\u4f20\u6574\u7406\u5546\u54c1\u3002",
                17);
        addText(content,
                "\u56fe\u7247\u8bc6\u522b\u548c\u5546\u54c1\u6574\u7406\u5206\u522b\u8ba1\u8d39\uff1b\u6bcf\u5f20\u56fe\u7247\u6700\u591a 6 MB\uff0c\u6574\u4efd\u6700\u591a 12 \u4e07\u5b57\u3002\u53d6\u6d88\u4ec5\u505c\u6b62\u540e\u7eed\u8bf7\u6c42\uff0c\u5df2\u5904\u7406\u90e8\u5206\u4ecd\u53ef\u80fd\u8ba1\u8d39\u3002",
                17);
        addText(content,
                "\u4f7f\u7528 qwen-vl-ocr-2025-11-20 \u4e0e qwen3-30b-a3b-instruct-2507\u3002\u7ed3\u679c\u9700\u8981\u5bf9\u7167\u539f\u6587\u6838\u5bf9\uff0c\u4e0d\u4f1a\u81ea\u52a8\u5ba1\u6279\u3002",
                17);
        CheckBox consentBox = addCheckBox(content,
                "\u6211\u6709\u6743\u5904\u7406\u6b64\u8d44\u6599\uff0c\u540c\u610f\u672c\u6b21\u4e0a\u4f20\u5e76\u6309\u670d\u52a1\u5546\u7528\u91cf\u4ed8\u8d39",
                false);
        MainActivity activity = this.activity;
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog uploadDialog = new AlertDialog.Builder(activity).setTitle("\u786e\u8ba4\u672c\u6b21\u8d44\u6599\u4e0a\u4f20")
                .setView(scroll).setNegativeButton("\u53d6\u6d88", new DialogClickAdapter(2, this))
                .setPositiveButton("\u5f00\u59cb\u8bc6\u522b", null).create();
        // Kept in the field so closeAll can dismiss the dialog if the workspace is torn down while
        // it is open.
        dialog = uploadDialog;
        uploadDialog.setOnCancelListener(new UploadCancelListener(this));
        // The start button is wired once the dialog is shown so it can check consent before closing.
        uploadDialog.setOnShowListener(new UploadShowListener(size, this, uploadDialog, consentBox, mime, fileName, data));
        uploadDialog.show();
    }
}
