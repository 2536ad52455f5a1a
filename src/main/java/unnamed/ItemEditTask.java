package unnamed;

import org.json.JSONArray;

/**
 * Opens the entry editor on entry index of a product's sub-list (terms, knowledge items, phrases
 * or prices); "add one" is OrderTask, which opens the same editor with index -1.
 */
public final class ItemEditTask implements Runnable {
    public final ProductKnowledgeUi ui;
    public final JSONArray entries;
    public final int index;
    public final String[] names;
    public final String[] values;
    public final int[] limits;
    public final String title;
    public final Runnable[] callbacks;

    public ItemEditTask(ProductKnowledgeUi ui, JSONArray entries, int index, String[] names, String[] values, int[] limits,
            String title, Runnable[] callbacks) {
        this.ui = ui;
        this.entries = entries;
        this.index = index;
        this.names = names;
        this.values = values;
        this.limits = limits;
        this.title = title;
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        // Only the first callback (redraw the list) is handed to the editor, as for adding.
        ui.runGuarded(new EntryEditDialog(ui, index, entries, names, values, limits, callbacks[0], title));
    }
}
