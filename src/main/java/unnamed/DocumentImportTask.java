/*
 * Moves a user-picked document between a content URI and the product-knowledge controller in two
 * steps. Mode 0 first checks that the account has not changed. It then either writes export text
 * to the URI, or reads the file and routes it by source mode to page counting, the legacy
 * importer, glossary parsing or product parsing. Every result or error goes out through the main
 * handler. Mode 1 is the task posted back for paged documents, and it hands the bytes to the
 * controller only if the request is still current. Byte arrays that are not handed on are zeroed
 * before the task ends.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class DocumentImportTask implements Runnable {
    /**
     * Chooses the branch in run(): 0 for the constructor taking a Uri, 1 for the one taking bytes.
     */
    public final int mode;
    public final ProductKnowledgeUi controller;
    public final String accountId;
    public final long requestId;
    public final long revision;
    /**
     * Holds the source mode in mode 0 and the page count in mode 1.
     */
    public final int importType;
    /**
     * Holds the export text in mode 0 and the file name in mode 1.
     */
    public final String glossary;
    /**
     * A Uri in mode 0 and a byte array in mode 1; run() casts it according to mode.
     */
    public final Object payload;

    public DocumentImportTask(ProductKnowledgeUi controller, String accountId, int importType, String glossary, Uri exportUri, long requestId, long revision) {
        mode = 0;
        this.controller = controller;
        this.accountId = accountId;
        this.importType = importType;
        this.glossary = glossary;
        this.payload = exportUri;
        this.requestId = requestId;
        this.revision = revision;
    }

    public DocumentImportTask(ProductKnowledgeUi controller, long requestId, String accountId, byte[] bytes, String name, int page, long revision) {
        mode = 1;
        this.controller = controller;
        this.requestId = requestId;
        this.accountId = accountId;
        this.payload = bytes;
        this.glossary = name;
        this.importType = page;
        this.revision = revision;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ProductKnowledgeUi controller = this.controller;
                String accountId = this.accountId;
                int sourceMode = this.importType;
                String sourceName = this.glossary;
                Uri fileUri = (Uri) this.payload;
                long requestId = this.requestId;
                long revision = this.revision;
                Context context = controller.activity;
                Handler mainHandler = controller.mainHandler;
                byte[] bytes = null;
                final String name;
                try {
                    // Fails before any I/O if the signed-in account differs from the one the
                    // request was made for; the catch below posts the error.
                    if (!accountId.equals(controller.session.accountKey()))
                        throw new IllegalArgumentException("账号已变化");
                    if (sourceMode == 612) {
                        if (sourceName.isEmpty()) throw new IllegalArgumentException("没有可导出的词库");
                        // Mode "wt" opens for writing with truncation, so an older, longer file
                        // leaves no trailing bytes behind.
                        try (OutputStream output = context.getContentResolver().openOutputStream(fileUri, "wt")) {
                            if (output == null) throw new IllegalArgumentException("无法保存到所选位置");
                            output.write(sourceName.getBytes(StandardCharsets.UTF_8));
                        }
                        mainHandler.post(new TaskRunnable2(controller, requestId, accountId, 2));
                        return;
                    }
                    try (InputStream input = context.getContentResolver().openInputStream(fileUri)) {
                        if (input == null) throw new IllegalArgumentException("无法打开文件");
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        // Source mode 611 is capped at 1 MiB (1,048,576 bytes) and every other
                        // mode at 25 MiB (26,214,400). The check runs before each write, so a file
                        // of exactly the cap is accepted and one byte more throws.
                        int maxBytes = sourceMode == 611 ? 1024 * 1024 : 25 * 1024 * 1024;
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            if (output.size() + count > maxBytes) {
                                throw new IllegalArgumentException("文件超过允许大小");
                            }
                            output.write(buffer, 0, count);
                        }
                        bytes = output.toByteArray();
                    }
                    try (Cursor cursor = context.getContentResolver().query(fileUri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        // Falls back to the fixed default name when the provider returns no
                        // cursor, no row or a null display name.
                        name = cursor != null && cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "商品资料.txt";
                    }
                    // Documents that are not plain text are opened first to count their pages
                    if (sourceMode == 613 || (sourceMode == 610 && name != null && name.toLowerCase(Locale.ROOT).matches(".*\\.(pdf|png|jpe?g|webp|bmp|txt|docx|xlsx)$") && !DocumentImporter.isTextDocument(name))) {
                        int pageCount;
                        // Only pageCount is kept; try-with-resources closes the importer before
                        // anything is posted.
                        try (DocumentImporter importer = new DocumentImporter(context, name, bytes)) {
                            pageCount = importer.pageCount;
                        }
                        // Clearing the local reference after a successful post keeps finally from
                        // zeroing the array now owned by the posted task; if post returns false,
                        // finally wipes it.
                        if (mainHandler.post(new DocumentImportTask(controller, requestId, accountId, bytes, name, pageCount, revision))) bytes = null;
                        return;
                    }
                    if (sourceMode == 614) {
                        // Takes the text after the last dot, lower-cased; with no dot, lastIndexOf
                        // is -1 and the whole name is used. Example: "Sheet.XLS" gives "xls",
                        // while "scan.tif" and "scan.tiff" both give "tiff".
                        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                        String format = "xls".equals(extension) ? "xls" : ("tif".equals(extension) || "tiff".equals(extension)) ? "tiff" : "";
                        if (format.isEmpty()) throw new IllegalArgumentException("旧版入口只支持 XLS 与 TIFF，请选择对应文件");
                        // Only an empty read is caught here, since oversize input already threw
                        // inside the read loop.
                        if (bytes.length == 0) throw new IllegalArgumentException("文件为空或超过 25 MB");
                        if (mainHandler.post(new LegacyImportTask(controller, requestId, accountId, bytes, format, name, revision))) bytes = null;
                        return;
                    }
                    if (sourceMode == 611) {
                        // The bytes are parsed but not handed on, so finally zeroes them after
                        // this branch returns.
                        JSONObject document = Preconditions.parseGlossaryDocument(name, bytes);
                        JSONObject body = new JSONObject().put("revision", revision);
                        ContinuationHelpers.applyKnowledgeEdit(body, "terms", revision, "import",
                                new JSONObject().put("document", document));
                        mainHandler.post(new TaskRunnable(controller, requestId, accountId, revision, document, 0));
                        return;
                    }
                    Recommendation result = Preconditions.parseProductDocument(name, bytes);
                    mainHandler.post(new TaskRunnable(controller, requestId, accountId, revision, result, 1));
                } catch (Exception error) {
                    // Any exception from the account, size, format or I/O checks, or from parsing,
                    // is posted as an error task in mode 1.
                    mainHandler.post(new SessionTask5(controller, requestId, accountId, error, 1));
                } finally {
                    // Runs on every exit; bytes is still null on the export path and after a
                    // successful hand-off, so nothing is wiped then.
                    if (bytes != null) Arrays.fill(bytes, (byte) 0);
                }
                break;

            case 1:
                ProductKnowledgeUi controller2 = this.controller;
                long generation = this.requestId;
                String accountId2 = this.accountId;
                byte[] bytes2 = (byte[]) this.payload;
                String name2 = this.glossary;
                int page = this.importType;
                long revision2 = this.revision;
                // Drops the result when the controller's generation has moved past this request or
                // the account changed, zeroing the bytes instead of uploading them.
                if (generation == controller2.generation && accountId2.equals(controller2.session.accountKey())) {
                    controller2.busy = false;
                    // The bytes pass to confirmUpload and are not wiped here.
                    controller2.confirmUpload(name2, bytes2, page, accountId2, revision2);
                } else {
                    Arrays.fill(bytes2, (byte) 0);
                }
                break;
        }
    }
}
