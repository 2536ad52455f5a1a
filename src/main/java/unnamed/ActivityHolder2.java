/*
 * Wraps a single MainActivity reference that is set once in the constructor and never reassigned.
 */
package unnamed;

import com.dorneto.livetranslator.MainActivity;

public final class ActivityHolder2 {
    public final MainActivity activity;

    public ActivityHolder2(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
