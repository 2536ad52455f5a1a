/*
 * Pads the view by the system window insets and consumes them, so they are not passed further down
 * the view tree.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.dorneto.livetranslator.MainActivity;

public final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        String[] unused = MainActivity.REGION_IDS;
        // On API 30+ the bottom pad is the larger of bar and keyboard insets, e.g. bars 48 and ime
        // 800 give 800, so content clears an open keyboard.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsets.CONSUMED;
        }
        // Older APIs use the combined system window insets.
        view.setPadding(
            insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }
}
