/*
 * Robolectric tests that drive MainActivity through its own views, such as inputs, buttons, check
 * boxes and dialogs, and then check both what the screen shows and what host.server accepts.
 * AppHost starts the activity with its server in setUp and stops it in tearDown, and
 * host.server.lastCode returns the codes the server sent. Because the service works on background
 * threads, each step that waits on the network goes through await, which idles the main looper and
 * polls a condition for up to 15 seconds. call sends raw HTTP requests to confirm effects on the
 * server side, for example that an old password no longer logs in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The account jobs, each started from MainActivity's own controls against the membership stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A number the app accepts; registerInputRulesSendNothing shows that a different leading digit
     * is rejected.
     */
    static final String PHONE = "13800138000";
    /**
     * Mixes letters and digits; registerInputRulesSendNothing shows that a letters-only password
     * is refused.
     */
    static final String PASSWORD = "secret123";

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own AppHost
     * and nothing carries over.
     */
    final AppHost host = new AppHost();
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        a = host.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    // ---- jobs ----

    @Test
    public void registerWithSmsCodeThenLogsIn() {
        // Registration opens from its visible control, and the test waits for both agreement
        // versions before typing anything.
        click("手机号注册");
        await("agreement versions", () -> a.termsVersion != null && a.privacyVersion != null);
        a.phoneInput.setText(PHONE);
        a.sendRegisterCodeButton.performClick();
        // Both the server's code and the activity's pending verify token must exist before the
        // code is typed back.
        await("register code", () -> host.server.lastCode(PHONE) != null && a.pendingVerifyToken != null);
        a.smsCodeInput.setText(host.server.lastCode(PHONE));
        a.newPasswordInput.setText(PASSWORD);
        a.agreeCheckBox.setChecked(true);
        a.finishRegisterButton.performClick();
        await("logged in after registering", () -> a.sessionState != null && a.sessionState.loggedIn);
    }

    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        host.register(PHONE, PASSWORD);
        logIn(PHONE, PASSWORD);
        // The stored account records which server it logged in to.
        assertEquals(host.server.baseUrl(), a.sessionService.account.optString("base"));
        // The profile read names the account on the SETTINGS page.
        a.navigateTo(ScreenRoute.SETTINGS);
        // The logged-in label and the number must appear on consecutive lines of the screen text.
        await("account named", () -> AppHost.screenText(a.getWindow().getDecorView()).contains("已登录\n" + PHONE));
    }

    @Test
    public void resetPasswordByCode() throws Exception {
        host.register(PHONE, PASSWORD);
        a.navigateTo(ScreenRoute.ACCOUNT);
        a.forgotPasswordButton.performClick();
        AppHost.idle();
        a.resetPhoneInput.setText(PHONE);
        a.resetSendCodeButton.performClick();
        // The wait needs both the server's code and the activity's pendingAccount.
        await("reset code", () -> host.server.lastCode(PHONE) != null && a.pendingAccount != null);
        a.resetCodeInput.setText(host.server.lastCode(PHONE));
        a.resetNewPasswordInput.setText("newpass456");
        a.resetPasswordButton.performClick();
        // Done means the activity is back on ACCOUNT and the service is no longer busy.
        await("reset done", () -> a.currentPage == ScreenRoute.ACCOUNT && !a.sessionState.accountBusy);
        // The old password must now get 401 before the new one is used to log in through the UI.
        assertEquals(401, call("POST", "/api/v1/auth/login", null, login(PHONE, PASSWORD)));
        logIn(PHONE, "newpass456");
    }

    @Test
    public void bindEmailByCode() throws Exception {
        host.register(PHONE, PASSWORD);
        logIn(PHONE, PASSWORD);
        a.bindEmailButton.performClick();
        AppHost.idle();
        a.bindEmailInput.setText("host@example.com");
        a.bindSendCodeButton.performClick();
        // The test waits for both the emailed code and a non-null draftVoiceName before the code
        // is typed back.
        await("email code", () -> host.server.lastCode("host@example.com") != null && a.draftVoiceName != null);
        a.bindEmailCodeInput.setText(host.server.lastCode("host@example.com"));
        a.bindPasswordInput.setText(PASSWORD);
        a.bindConfirmButton.performClick();
        await("bound", () -> !a.authBusy && !a.sessionState.accountBusy);
        // The bound email then logs in with the same password.
        assertEquals(200, call("POST", "/api/v1/auth/login", null, login("host@example.com", PASSWORD)));
    }

    @Test
    public void cancelAccountIsBlockedByActiveMembershipThenCancels() throws Exception {
        host.register(PHONE, PASSWORD);
        logIn(PHONE, PASSWORD);
        // A nonzero value makes the membership active, so the first cancel must be refused;
        // setting it to 0 later clears the block.
        host.server.setMembershipActive(PHONE, 30);
        a.cancelAccountButton.performClick();
        await("profile shown", () -> a.accountDisplayName.startsWith("手机号：" + PHONE));
        a.cancelSendCodeButton.performClick();
        // The cancel code and a non-empty draftModel are both needed before confirming.
        await("cancel code", () -> host.server.lastCode(PHONE) != null && a.draftModel != null && !a.draftModel.isEmpty());
        confirmCancel();
        await("refused", () -> !a.authBusy && !a.sessionState.accountBusy);
        // After the refusal the user stays logged in and the server's reason is shown on the page.
        assertTrue(a.sessionState.loggedIn);
        assertShown("仍有有效会员、退款或未结算订单，暂时不能注销");
        host.server.setMembershipActive(PHONE, 0);
        confirmCancel();
        await("cancelled", () -> !a.sessionState.loggedIn);
        // Once cancelled, the account no longer logs in.
        assertEquals(401, call("POST", "/api/v1/auth/login", null, login(PHONE, PASSWORD)));
    }

    @Test
    public void logOutEndsTheServerSession() throws Exception {
        host.register(PHONE, PASSWORD);
        logIn(PHONE, PASSWORD);
        // The token is kept so the server session can be checked after the app logs out.
        String token = a.sessionService.account.optString("access_token");
        a.logoutButton.performClick();
        AppHost.idle();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        await("logged out", () -> !a.sessionState.loggedIn);
        // Polls with the old token until the profile request gets 401, which shows the server
        // ended the session as well as the app.
        await("server session ended", () -> call("GET", "/api/v1/account/profile", token, null) == 401);
        // The logged-out pages still reach the server: registering reads the agreements again.
        a.navigateTo(ScreenRoute.REGISTER);
        await("agreements after logout", () -> a.termsVersion != null);
    }

    @Test
    public void revokedLoginIsDroppedAtServiceStart() throws Exception {
        host.register(PHONE, PASSWORD);
        logIn(PHONE, PASSWORD);
        host.server.expireSessions(PHONE);
        // A newly created SessionService is expected to clear account and set login_revoked when
        // the server refuses the stored login.
        SessionService restarted =
                Robolectric.buildService(SessionService.class).create().get();
        await("revoked at start", () -> restarted.account == null
                && restarted.getSharedPreferences("ui", 0).getBoolean("login_revoked", false));
    }

    @Test
    public void loggedOutUserSetsTheMembershipServerAndLogsInThere() throws Exception {
        // A second AppHost used only for its server, which the finally block stops.
        AppHost other = new AppHost();
        other.server.start(0);
        try {
            other.register(PHONE, PASSWORD);
            a.navigateTo(ScreenRoute.ADVANCED);
            AppHost.idle();
            ((CompoundButton) find(a.getWindow().getDecorView(), "开发者选项")).setChecked(true);
            AppHost.idle();
            // An address that is not https is refused and changes nothing.
            a.serverUrlInput.setText("http://" + other.server.baseUrl().substring(8));
            click("保存会员服务地址");
            assertNotNull(a.serverUrlInput.getError());
            // The saved address is still the first server's.
            assertEquals(host.server.baseUrl(), a.getSharedPreferences("ui", 0).getString("membership_base", ""));
            a.serverUrlInput.setText(other.server.baseUrl());
            click("保存会员服务地址");
            assertEquals(other.server.baseUrl(), a.getSharedPreferences("ui", 0).getString("membership_base", ""));
            logIn(PHONE, PASSWORD);
            // Logging in afterwards reaches the newly saved server.
            assertEquals(other.server.baseUrl(), a.sessionService.account.optString("base"));
        } finally {
            other.server.stop();
        }
    }

    // ---- rules ----

    @Test
    public void registerInputRulesSendNothing() {
        // Each bad input sets an error on its own field: a rejected number, a five-digit code,
        // then a letters-only password.
        a.navigateTo(ScreenRoute.REGISTER);
        AppHost.idle();
        a.phoneInput.setText("12800138000");
        a.sendRegisterCodeButton.performClick();
        assertNotNull(a.phoneInput.getError());
        a.phoneInput.setText(PHONE);
        a.smsCodeInput.setText("12345");
        a.newPasswordInput.setText(PASSWORD);
        a.finishRegisterButton.performClick();
        assertNotNull(a.smsCodeInput.getError());
        a.smsCodeInput.setText("123456");
        a.newPasswordInput.setText("onlyletters");
        a.finishRegisterButton.performClick();
        assertNotNull(a.newPasswordInput.getError());
        AppHost.idle();
        // After idling, no code has reached the server and the activity never went busy.
        assertEquals(null, host.server.lastCode(PHONE));
        assertFalse(a.authBusy);
    }

    @Test
    public void sendCodeCoolsDownForSixtySeconds() {
        a.navigateTo(ScreenRoute.REGISTER);
        AppHost.idle();
        a.phoneInput.setText(PHONE);
        a.sendRegisterCodeButton.performClick();
        await("code", () -> host.server.lastCode(PHONE) != null);
        assertFalse(a.sendRegisterCodeButton.isEnabled());
        // At 59 s the button is still disabled; 2 s more makes 61 s, past the 60-second cooldown,
        // and the button is enabled again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        AppHost.idle();
        assertFalse(a.sendRegisterCodeButton.isEnabled());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        AppHost.idle();
        assertTrue(a.sendRegisterCodeButton.isEnabled());
    }

    @Test
    public void wrongPasswordLeavesLoggedOut() throws Exception {
        host.register(PHONE, PASSWORD);
        a.navigateTo(ScreenRoute.ACCOUNT);
        AppHost.idle();
        a.loginAccountInput.setText(PHONE);
        a.passwordInput.setText("wrongpass1");
        a.loginButton.performClick();
        await("login refused", () -> !a.sessionState.accountBusy && !a.authBusy);
        assertFalse(a.sessionState.loggedIn);
        // The login button is usable again for another try.
        assertTrue(a.loginButton.isEnabled());
        // The server's reason is shown on the page, not only kept in the service.
        assertShown("账号或密码不正确");
    }

    @Test
    public void revokedLoginIsDroppedWhenTheProfileIsRead() throws Exception {
        host.register(PHONE, PASSWORD);
        a.navigateTo(ScreenRoute.ACCOUNT);
        AppHost.idle();
        a.loginAccountInput.setText(PHONE);
        a.passwordInput.setText(PASSWORD);
        a.loginButton.performClick();
        await("logged in", () -> a.sessionState != null && a.sessionState.loggedIn && !a.sessionState.accountBusy);
        host.server.expireSessions(PHONE);
        // Logging in dropped the ACCOUNT page; building it again reads the profile, which the server now refuses.
        a.navigateTo(ScreenRoute.ACCOUNT);
        await("revoked", () -> !a.sessionState.loggedIn
                && a.getSharedPreferences("ui", 0).getBoolean("login_revoked", false));
        // The service's accountMessage carries the revoked-login notice.
        assertTrue(a.sessionService.status.accountMessage.startsWith("登录已失效"));
    }

    @Test
    public void wrongCodeDoesNotRegister() throws Exception {
        a.navigateTo(ScreenRoute.REGISTER);
        await("agreement versions", () -> a.termsVersion != null);
        a.phoneInput.setText(PHONE);
        a.sendRegisterCodeButton.performClick();
        await("register code", () -> host.server.lastCode(PHONE) != null && a.pendingVerifyToken != null);
        // Picks a code certain to differ from the real one: 111111 when the real one is 000000,
        // otherwise 000000.
        String wrong = host.server.lastCode(PHONE).equals("000000") ? "111111" : "000000";
        a.smsCodeInput.setText(wrong);
        a.newPasswordInput.setText(PASSWORD);
        a.agreeCheckBox.setChecked(true);
        a.finishRegisterButton.performClick();
        await("register refused", () -> !a.authBusy && !a.sessionState.accountBusy);
        assertFalse(a.sessionState.loggedIn);
        assertShown("验证码不正确或已失效");
        // Registration did not happen, so the password does not log in.
        assertEquals(401, call("POST", "/api/v1/auth/login", null, login(PHONE, PASSWORD)));
    }

    // ---- helpers ----

    void assertShown(String text) {
        String screen = AppHost.screenText(a.getWindow().getDecorView());
        // The failure message includes the whole screen text to help diagnose what was shown
        // instead.
        assertTrue("not shown: " + text + "; screen:\n" + screen, screen.contains(text));
    }

    void confirmCancel() {
        a.cancelPasswordInput.setText(PASSWORD);
        // Uses the latest code the server sent to PHONE, so the second confirmation after a
        // refusal reuses the same code.
        a.cancelCodeInput.setText(host.server.lastCode(PHONE));
        a.cancelConfirmCheckBox.setChecked(true);
        a.cancelConfirmButton.performClick();
        AppHost.idle();
        // The final step is a confirmation dialog, accepted with its positive button.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    static void dialogButton(int which) {
        // Takes the most recently shown dialog and fails if none has been shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        AppHost.idle();
    }

    static JSONObject login(String account, String password) throws Exception {
        // A fixed installation_id keeps every raw login request the same apart from its
        // credentials.
        return new JSONObject().put("account", account).put("password", password).put("installation_id", "test-device");
    }

    /** The HTTP status of one request to the stand-in. */
    int call(String method, String path, String token, JSONObject body) {
        try {
            // Each call opens its own connection; getResponseCode returns 4xx statuses as numbers
            // instead of throwing.
            HttpURLConnection c = (HttpURLConnection) new URL(host.server.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // try-with-resources closes the body stream before the status is read.
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            return c.getResponseCode();
        } catch (IOException e) {
            // An I/O error fails the test instead of being returned as a status.
            throw new AssertionError(e);
        }
    }

    void logIn(String account, String password) {
        a.navigateTo(ScreenRoute.ACCOUNT);
        AppHost.idle();
        a.loginAccountInput.setText(account);
        a.passwordInput.setText(password);
        a.loginButton.performClick();
        await("logged in", () -> a.sessionState != null && a.sessionState.loggedIn);
        // Logging in drops the account pages; the next visit builds them anew.
        a.navigateTo(ScreenRoute.ACCOUNT);
        AppHost.idle();
    }

    void click(String text) {
        View view = find(a.getWindow().getDecorView(), text);
        assertNotNull("no control " + text, view);
        view.performClick();
        AppHost.idle();
    }

    static View find(View view, String text) {
        // A hidden view and all its children are skipped, so only visible controls can be found.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The whole text must match exactly; contentEquals also compares a styled CharSequence.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The search is depth-first and the first match wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the service's worker threads and the main looper run until the condition holds. */
    void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check lets posted main-thread work run, and the sleep gives the
            // service's worker threads time to finish.
            AppHost.idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends early, so the test fails with
                // the timeout message below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The message names the condition and includes the screen text at the time of failure.
        fail("timed out waiting for " + what + "; screen:\n" + AppHost.screenText(a.getWindow().getDecorView()));
    }
}
