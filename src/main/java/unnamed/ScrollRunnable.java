package unnamed;

import android.widget.ScrollView;

import org.json.JSONArray;

/**
 * Kind 0 restores the scroll offset value of a comment list once it is laid out again. Kind 2
 * removes draft number value from the pending import's entries and shows the review page again.
 */
public final class ScrollRunnable implements Runnable {
    public final int value;
    public final int kind;
    public final Object owner;
    public final Object target;

    public ScrollRunnable(int value, int kind, Object owner, Object target) {
        this.value = value;
        this.kind = kind;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            ((ScrollView) this.target).scrollTo(0, this.value);
            return;
        }
        ProductKnowledgeUi ui = (ProductKnowledgeUi) this.owner;
        ((JSONArray) this.target).remove(this.value);
        ui.reloadTerms();
    }
}
