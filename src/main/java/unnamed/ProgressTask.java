package unnamed;

import android.widget.TextView;

/**
 * Shows the progress the legacy import page reports, while that read is still running.
 */
public final class ProgressTask implements Runnable {
    public final LegacyImportWebLoader loader;
    public final int current;
    public final int total;

    public ProgressTask(LegacyImportWebLoader loader, int current, int total) {
        this.loader = loader;
        this.current = current;
        this.total = total;
    }

    @Override
    public final void run() {
        if (loader.complete) {
            return;
        }
        ((TextView) loader.page.store).setText("正在本机读取 " + current + " / " + total + "…");
    }
}
