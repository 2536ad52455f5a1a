/*
 * Holds one MainActivity, set at construction and never reassigned.
 */
package unnamed;

import com.dorneto.livetranslator.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
