/*
 * Registers the listener with the dispatcher at priority 0, the platform's default back-callback
 * priority.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokeHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedListener callback) {
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }
}
