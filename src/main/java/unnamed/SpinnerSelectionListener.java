/*
 * Positions below enabledCount keep the output-mode spinner enabled; any other position forces it
 * to item 1 and disables it.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.dorneto.livetranslator.MainActivity;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;
    public final int enabledCount;

    public SpinnerSelectionListener(MainActivity activity, int enabledCount) {
        this.activity = activity;
        this.enabledCount = enabledCount;
    }



    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int n, long rowId) {
        boolean isEnabled = (n < enabledCount);
        MainActivity activity = this.activity;
        // Nothing happens before the output-mode spinner exists.
        if (activity.outputModeSpinner != null) {
            if (!isEnabled) {
                // For example, with enabledCount 2, choosing position 3 selects item 1 and then
                // disables it.
                activity.outputModeSpinner.setSelection(1);
            }
            activity.outputModeSpinner.setEnabled(isEnabled);
        }
        return;
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }

}
