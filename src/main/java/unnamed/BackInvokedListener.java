/*
 * Forwards each system back-invoked callback to MainActivity.handleBack on the activity it was
 * built with.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.dorneto.livetranslator.MainActivity;

public final class BackInvokedListener implements OnBackInvokedCallback {

    public final MainActivity activity;

    public BackInvokedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        activity.handleBack();
    }
}
