/*
 * Spinner adapter over string items that restyles both the closed view and the drop-down rows
 * after ArrayAdapter builds them. Mode 0 uses the MainActivity owner's dp conversion for a taller,
 * padded, dark-text row. Any other mode uses a SupportPanel owner to set a 48 dp minimum height.
 * owner must be the type its mode casts to, or each row throws ClassCastException.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;

public final class ThemedSpinnerAdapter extends ArrayAdapter<String> {
    public final int mode;
    public final Object owner;

    public ThemedSpinnerAdapter(Object owner, MainActivity ctx, String[] items, int mode) {
        super(ctx, android.R.layout.simple_spinner_item, items);
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * Styles a spinner item as a large, padded, vertically centered text row.
     */
    public void styleDropDownView(View view) {
        // Relies on android.R.layout.simple_spinner_item producing a TextView; the size 18 is in
        // sp, the default unit of setTextSize.
        TextView text = (TextView) view;
        text.setTextSize(18);
        text.setTextColor(0xFF24221F);
        MainActivity activity = (MainActivity) owner;
        text.setMinHeight(activity.dp(52));
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
    }

    @Override
    public final View getDropDownView(int position, View view, ViewGroup parent) {
        switch (mode) {
            case 0:
                view = super.getDropDownView(position, view, parent);
                styleDropDownView(view);
                return view;
            default:
                view = super.getDropDownView(position, view, parent);
                // Rows that are not TextViews keep their text size but still get the minimum
                // height.
                if (view instanceof TextView)
                    ((TextView) view).setTextSize(18);
                view.setMinimumHeight(((SupportPanel) owner).dp(48));
                return view;
        }
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        switch (mode) {
            case 0:
                view = super.getView(position, view, parent);
                styleDropDownView(view);
                return view;
            default:
                view = super.getView(position, view, parent);
                if (view instanceof TextView)
                    ((TextView) view).setTextSize(18);
                view.setMinimumHeight(((SupportPanel) owner).dp(48));
                return view;
        }
    }
}
