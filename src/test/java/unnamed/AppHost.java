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
        FakeAndroidKeyStore.install();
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

    /**
     * Registers PHONE through the REGISTER page (the code read from the stand-in), which logs in,
     * then turns on the ADVANCED page's developer switch (used by the developer/BYOK jobs).
     */
    MainActivity startAsDeveloper(String phone, String password) throws Exception {
        MainActivity a = start();
        new ActionClickListener(a, 18).onClick(null);
        await(a, "agreement versions", () -> a.termsVersion != null && a.privacyVersion != null);
        a.phoneInput.setText(phone);
        a.sendRegisterCodeButton.performClick();
        await(a, "register code", () -> server.lastCode(phone) != null && a.pendingVerifyToken != null);
        a.smsCodeInput.setText(server.lastCode(phone));
        a.newPasswordInput.setText(password);
        a.agreeCheckBox.setChecked(true);
        a.finishRegisterButton.performClick();
        await(a, "logged in", () -> a.sessionState != null && a.sessionState.loggedIn && !a.sessionState.accountBusy);
        a.navigateTo(ScreenRoute.ADVANCED);
        idle();
        ((android.widget.CompoundButton) find(a.getWindow().getDecorView(), "开发者选项")).setChecked(true);
        idle();
        return a;
    }

    /** The first shown view whose text is TEXT, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets worker threads and the main looper run until the condition holds (15 s). */
    static void await(MainActivity a, String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("timed out waiting for " + what + "; screen:\n" + screenText(a.getWindow().getDecorView()));
    }

    /** Makes an account on the stand-in through its own API (setup only), the code read with lastCode. */
    void register(String phone, String password) throws Exception {
        String challenge = post("/api/v1/auth/verification-codes",
                new org.json.JSONObject().put("target", phone).put("channel", "SMS").put("purpose", "REGISTER"))
                .getString("challenge_id");
        org.json.JSONObject agreements = new org.json.JSONObject().put("user_agreement_version", "2026-01").put("user_agreement_accepted", true)
                .put("privacy_policy_version", "2026-01").put("privacy_policy_accepted", true);
        post("/api/v1/auth/register", new org.json.JSONObject().put("phone", phone).put("password", password)
                .put("challenge_id", challenge).put("code", server.lastCode(phone)).put("agreements", agreements));
    }

    /** POSTs BODY to the stand-in; an answer of 300 or more fails the test with its text. */
    org.json.JSONObject post(String path, org.json.JSONObject body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            org.junit.Assert.assertTrue(path + " -> " + text, c.getResponseCode() < 300);
            return new org.json.JSONObject(text);
        }
    }

    void stop() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }
}
