/*
 * Makes a row of buttons act as a single choice. A click writes this listener's value into the
 * shared one-slot selection array and restyles each button in the row so only the clicked one is
 * drawn as selected.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.MainActivity;

public final class ChoiceClickListener implements View.OnClickListener {
    public final int[] selection;
    public final int value;
    public final LinearLayout buttonRow;

    public ChoiceClickListener(MainActivity mainActivity, int[] selection, int value, LinearLayout linearLayout) {
        this.selection = selection;
        this.value = value;
        buttonRow = linearLayout;
    }

    @Override
    public final void onClick(View view) {
        String[] regionIds = MainActivity.REGION_IDS;
        selection[0] = value;
        for (int index = 0; index < buttonRow.getChildCount(); index = index + 1) {
            // Every child is cast to Button, so the row must hold only buttons.
            LiveTranslatorUtils.styleButton((Button) buttonRow.getChildAt(index), buttonRow.getChildAt(index) == view);
        }
    }
}
