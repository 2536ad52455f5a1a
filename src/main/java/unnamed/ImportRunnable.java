package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Kind 5, on the "legacy-xls" thread: the worksheet text the restricted legacy reader extracted
 * from an old XLS file (cached cell values, as CSV) is parsed like a local product table. The
 * document goes back to the main thread as DispatchTask 10, which opens the review; a failure as
 * ConversionFailureTask 1. No image is recognized, so the cached cloud key is dropped.
 */
public final class ImportRunnable implements Runnable {
    public final ProductKnowledgeUi ui;
    public final String keyId;
    public final byte[] keyBytes;
    public final String workbook;
    public final int kind;

    public ImportRunnable(ProductKnowledgeUi ui, String keyId, byte[] keyBytes, String workbook, int kind) {
        this.ui = ui;
        this.keyId = keyId;
        this.keyBytes = keyBytes;
        this.workbook = workbook;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ProductKnowledgeUi ui = this.ui;
        byte[] text = (workbook == null ? "" : workbook).getBytes(StandardCharsets.UTF_8);
        try {
            Recommendation document = Preconditions.parseProductDocument("legacy-sheet.csv", text);
            ui.mainHandler.post(new DispatchTask(10, ui, document));
        } catch (Exception e) {
            ui.mainHandler.post(new ConversionFailureTask(ui, e, 1));
        } finally {
            Arrays.fill(text, (byte) 0);
            ui.clearCachedKeyIf(keyBytes);
        }
    }
}
