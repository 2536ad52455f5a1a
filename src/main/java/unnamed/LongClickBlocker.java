package unnamed;

import android.view.View;

/**
 * Swallows long presses, so no text-selection or save menu opens on the view.
 */
public final class LongClickBlocker implements View.OnLongClickListener {
    public final int kind;

    public LongClickBlocker(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onLongClick(View view) {
        return true;
    }
}
