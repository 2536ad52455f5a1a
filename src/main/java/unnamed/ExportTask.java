/*
 * Exports the term library as JSON or CSV, then opens the system create-document picker. Format 0
 * wraps entries and candidates in an envelope with a schema version and a privacy note; any other
 * format writes a CSV with a fixed 11-column header and one quoted row for each entry object. The
 * text is kept in ui.pendingImportText, and the picker is started with request code 612, its MIME
 * type and file extension matching the format.
 */
package unnamed;

import android.content.Intent;

import com.dorneto.livetranslator.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExportTask implements JsonAction {
    public final ProductKnowledgeUi ui;
    public final int format;
    public final JSONObject library;

    public ExportTask(final int format, final ProductKnowledgeUi ui, final JSONObject library) {
        this.ui = ui;
        this.format = format;
        this.library = library;
    }

    @Override
    public final void run() throws JSONException {
        ProductKnowledgeUi ui = this.ui;
        String content = null;
        // If checkAccount throws, nothing is built or saved.
        ui.checkAccount();
        JSONObject data;
        if (format == 0) {
            data = library;
            JSONArray candidates = data.optJSONArray("candidates");
            // Missing entries or candidates become empty arrays; toString(2) indents by two
            // spaces.
            content = (new JSONObject()).put("format", "sample-live-memory").put("schemaVersion", 2).put("entries", data.optJSONArray("entries") == null ? new JSONArray() : data.optJSONArray("entries")).put("candidates", candidates == null ? new JSONArray() : candidates).put("privacy", "术语与商品词库；不含音频、聊天或账号凭据").toString(2);
        } else {
            data = library;
            String[] columns = new String[11];
            columns[0] = "category";
            columns[1] = "sourceText";
            columns[2] = "targetText";
            columns[3] = "targetLanguage";
            columns[4] = "shop";
            columns[5] = "product";
            columns[6] = "presenter";
            columns[7] = "activity";
            columns[8] = "priority";
            columns[9] = "validFrom";
            columns[10] = "validUntil";
            // The file starts with a U+FEFF byte-order mark and uses CRLF line ends; each row
            // follows the header's column order.
            final StringBuilder builder2 = (new StringBuilder()).append('\uFEFF').append(String.join(",", columns)).append("\r\n");
            JSONArray values = data.optJSONArray("entries");
            if (values != null) {
                int n = values.length();
                if (n > 0) {
                    int j = 0;
                    while (true) {
                        // An element that is not an object gives no row.
                        JSONObject entry = values.optJSONObject(j);
                        if (entry != null) {
                            int column = 0;
                            while (column < 11) {
                                if (column != 0) {
                                    builder2.append(',');
                                }
                                // optString returns an empty string for a missing key, so absent
                                // fields become empty cells.
                                String v = entry.optString(columns[column]);
                                int length1 = v.length();
                                int s;

                                // Skip leading whitespace before looking for a formula prefix.
                                for (s = 0; s < length1; s += Character.charCount(v.codePointAt(s))) {
                                    int p = v.codePointAt(s);
                                    if (!Character.isWhitespace(p)) {
                                        break;
                                    }
                                }
                                // The (?s) flag lets the pattern span newlines; for "  -5", s is 2
                                // and "-5" matches, so the value is refused.
                                boolean hasFormula = v.substring(s, length1).matches("(?s)^[=+@-].*") || (v.startsWith("\t") || v.startsWith("\r"));
                                if (hasFormula) {
                                    // One such cell ends the whole CSV export, and no picker
                                    // opens.
                                    Checks.failIllegalArgument("词条含电子表格公式前缀，请选择 JSON 导出以保持原文");
                                    return;
                                }
                                // Doubling quotes and quoting every cell keeps commas and line
                                // breaks in one cell, so a"b is written as "a""b".
                                String escaped = v.replace("\"","\"\"");
                                builder2.append('\"').append(escaped).append('\"');
                                ++column;
                            }
                            builder2.append("\r\n");
                        }
                        // The loop ends after index n - 1.
                        if (j == n - 1) break;
                        ++j;
                    }
                }
            }
            content = builder2.toString();
        }
        ui.pendingImportText = content;
        ui.statusText = ui.accountId;
        ActivityHolder activityHolder = ui.listener;
        String string = format == 0 ? "application/json" : "text/csv";
        boolean jsonExport = format == 0;
        String string2 = "一苇-专用词." + (jsonExport ? "json" : "csv");
        MainActivity activity = activityHolder.activity;
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT")
                .setType(string)
                .addCategory("android.intent.category.OPENABLE")
                .putExtra("android.intent.extra.TITLE", string2);

        // If the picker cannot start for any reason, a no-file-saver message is shown instead of
        // throwing.
        try {
            activity.startActivityForResult(intent, 612);
        } catch (Exception e) {
            String[] regionIds = MainActivity.REGION_IDS;
            activity.showMessage("设备没有可用的文件保存器");
        }

    }

}
