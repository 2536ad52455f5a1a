package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * API 30+ window and capture calls, kept apart so older devices never load them.
 */
public final class AndroidCompatHelper {
    private AndroidCompatHelper() {
    }

    /** Keeps the whole layout out of content capture, as autofill already is. */
    public static void makeLayoutCaptureImportant(View root) {
        root.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
    }

    public static void makeTextCaptureImportant(View input) {
        input.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
    }

    /** Lets the content draw behind the system bars. */
    public static void disableDecorFitting(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Dark icons on light status and navigation bars. */
    public static void applySystemBarsAppearance(WindowInsetsController controller) {
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(light, light);
    }
}
