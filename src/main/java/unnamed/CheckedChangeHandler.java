package unnamed;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Enables target only while the box is checked (a confirmation checkbox guarding a button).
 */
public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final View target;
    public final int kind;

    public CheckedChangeHandler(View target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.setEnabled(isChecked);
    }
}
