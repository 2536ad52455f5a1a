package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.MembershipServer;

/**
 * The host's part, as Android would do it: the membership server stand-in is started and the
 * app's server setting points at it, SessionService is created and handed to bindService through
 * its manifest entry, and MainActivity is created, started and resumed.
 */
final class AppHost {
    final MembershipServer server = new MembershipServer();
    ActivityController<MainActivity> controller;

    MainActivity start() throws Exception {
        server.start(0);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ui", 0).edit().putString("membership_base", server.baseUrl()).commit();
        SessionService service = Robolectric.buildService(SessionService.class).create().get();
        Intent intent = new Intent(app, SessionService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SessionService.class), service.onBind(intent));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts the screen shows, in view order. */
    static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    void stop() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }
}
