package unnamed;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorneto.livetranslator.SessionService;

import java.util.Arrays;

/**
 * Posted by DocumentImportTask once a legacy XLS or TIFF file is read. If the import is still the
 * current one for the same account, it shows the reading page and starts the restricted WebView
 * read; otherwise the bytes are wiped and dropped.
 */
public final class LegacyImportTask implements Runnable {
    public final ProductKnowledgeUi ui;
    public final long generation;
    public final String accountId;
    public final byte[] bytes;
    public final String format;
    public final String name;
    public final long revision;

    public LegacyImportTask(ProductKnowledgeUi ui, long generation, String accountId, byte[] bytes, String format, String name, long revision) {
        this.ui = ui;
        this.generation = generation;
        this.accountId = accountId;
        this.bytes = bytes;
        this.format = format;
        this.name = name;
        this.revision = revision;
    }

    @Override
    public final void run() {
        ProductKnowledgeUi ui = this.ui;
        if (generation != ui.generation || !accountId.equals(ui.session.accountKey())) {
            Arrays.fill(bytes, (byte) 0);
            return;
        }
        LinearLayout page = ui.buildPage("读取旧版资料", new EditorActionRunnable(ui, 9), false);
        TextView status = new TextView(ui.activity);
        status.setTextSize(18.0F);
        status.setText("正在本机受限环境读取 " + name + "…");
        page.addView(status);
        ui.addButton(page, "取消读取", new EditorActionRunnable(ui, 9));
        // The cancel button; the loader disables it once the read has succeeded.
        Button cancel = (Button) page.getChildAt(page.getChildCount() - 1);
        // The read's results are checked against this generation and account when they arrive.
        ui.startedAt = generation;
        ui.cachedMeta = accountId;
        ui.keyId = name;
        ui.importRevision = revision;
        LegacyImportWebLoader loader = new LegacyImportWebLoader(ui.activity, new FrameBuffers(ui, status, cancel));
        ui.recognitionJob = loader;
        try {
            loader.start(format, bytes);
        } catch (RuntimeException e) {
            Arrays.fill(bytes, (byte) 0);
            ui.busy = false;
            ui.showToast(SessionService.errorMessage(e));
            ui.showImport();
        }
    }
}
