/*
 * Posts a progress line for one import step, showing the step index over the importer's pageCount,
 * unless the ProductKnowledgeUi generation no longer equals the version captured when the updater
 * was created.
 */
package unnamed;

import android.widget.TextView;

public final class ProgressUpdater implements Runnable
{
    public final ProductKnowledgeUi ui;
    public final long version;
    public final TextView label;
    public final int index;
    public final DocumentImporter region;
    
    /**
     * The generation is read when run executes, not at construction. An updater queued before a
     * newer import began therefore sees the newer generation and does nothing.
     */
    public ProgressUpdater(final ProductKnowledgeUi productKnowledgeUi, final long n, final TextView label, final int n2, final DocumentImporter region) {
        this.ui = productKnowledgeUi;
        this.version = n;
        this.label = label;
        this.index = n2;
        this.region = region;
    }
    
    @Override
    public final void run() {
        final ProductKnowledgeUi ui = this.ui;
        final long generation = ui.generation;
        final long version = this.version;
        final TextView label = this.label;
        final int index = this.index;
        final DocumentImporter region = this.region;
        // Ignore updates from an import that has since been superseded
        if (version != generation) {
            return;
        }
        label.setText("\u6b63\u5728\u5904\u7406\u7b2c " + index + " / " + region.pageCount + " \u4e2a\u533a\u57df\u2026");
    }
}
