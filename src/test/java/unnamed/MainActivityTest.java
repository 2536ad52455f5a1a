/*
 * Checks core activity behaviour under Robolectric. It covers the first screen with its bound
 * service, how the back key steps through pages and closes an open dialog first, the sixty-second
 * countdown on the send-code button, and two static validators, formatMicroAmount and
 * checkStreamUrl. UI lookups match a control's exact visible text through findOrNull, so a label
 * change breaks a lookup. Each test starts its own activity through an AppHost field, which
 * tearDown stops.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorneto.livetranslator.MainActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app core: start on WELCOME with the service bound, back order, the page rules' checks. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startsOnWelcomeWithRegisterAndLoginAndTheServiceBound() throws Exception {
        MainActivity activity = host.start();
        assertNotNull(activity.sessionService);
        assertFalse(activity.sessionState.loggedIn);
        assertEquals(ScreenRoute.WELCOME, activity.currentPage);
        View root = activity.getWindow().getDecorView();
        // Only checks that a listener is attached; the register button is not pressed here.
        assertTrue(find(root, "手机号注册").hasOnClickListeners());
        // The idle lets the navigation finish on the main looper before currentPage is read.
        find(root, "已有账号，登录").performClick();
        AppHost.idle();
        assertEquals(ScreenRoute.ACCOUNT, activity.currentPage);
    }

    @Test
    public void backClosesTheOpenSheetFirstThenStepsToTheParentPage() throws Exception {
        MainActivity activity = host.start();
        View root = activity.getWindow().getDecorView();
        find(root, "已有账号，登录").performClick();
        // There is no idle between the two clicks, so the second label must already be on screen
        // straight after the first click, or find fails.
        find(root, "注册新账号").performClick();
        AppHost.idle();
        assertEquals(ScreenRoute.REGISTER, activity.currentPage);
        // Back from REGISTER goes to ACCOUNT, then to SETTINGS rather than to WELCOME, where the
        // test began. Back follows a fixed parent page, not the visit history.
        activity.onBackPressed();
        assertEquals(ScreenRoute.ACCOUNT, activity.currentPage);
        activity.onBackPressed();
        assertEquals(ScreenRoute.SETTINGS, activity.currentPage);
        find(root, "帮助与客服\n使用说明与问题反馈").performClick();
        AppHost.idle();
        assertTrue(activity.dialog.isShowing());
        // With the help dialog open, back only dismisses it and the page stays SETTINGS. The next
        // back then leaves SETTINGS for LIVE.
        activity.onBackPressed();
        assertFalse(activity.dialog.isShowing());
        assertEquals(ScreenRoute.SETTINGS, activity.currentPage);
        activity.onBackPressed();
        assertEquals(ScreenRoute.LIVE, activity.currentPage);
    }

    @Test
    public void sendCodeButtonWaitsSixtySecondsThenComesBack() throws Exception {
        MainActivity activity = host.start();
        find(activity.getWindow().getDecorView(), "手机号注册").performClick();
        AppHost.idle();
        activity.phoneInput.setText("13800138000");
        Button send = activity.sendRegisterCodeButton;
        send.performClick();
        // The button is disabled and relabelled on the click itself, before any looper time
        // passes.
        assertFalse(send.isEnabled());
        assertEquals("重新获取（60s）", send.getText().toString());
        // Seconds left are rounded up: 500 ms left still shows 1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59500));
        assertEquals("重新获取（1s）", send.getText().toString());
        // The final 500 ms completes the 60 s, so the button is enabled again with its original
        // label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(send.isEnabled());
        assertEquals("获取验证码", send.getText().toString());
    }

    @Test
    public void microAmountsAcceptOnlyCanonicalDigits() {
        // Input counts millionths, and trailing zeros are dropped. For example, 1500000 gives 1.5,
        // 10000000 gives 10, and 1 is the smallest step, 0.000001.
        assertEquals("1.5", MainActivity.formatMicroAmount("1500000"));
        assertEquals("10", MainActivity.formatMicroAmount("10000000"));
        assertEquals("0", MainActivity.formatMicroAmount("0"));
        assertEquals("0.000001", MainActivity.formatMicroAmount("1"));
        // Each input gets the fallback label: null, empty, a sign, a leading zero, a decimal
        // point, an exponent, and a 79-digit run. The last is plain digits, so it is rejected on
        // length alone.
        for (String bad : new String[] {null, "", "-1", "01", "1.5", "1e6", "1".repeat(79)}) {
            assertEquals("未确认", MainActivity.formatMicroAmount(bad));
        }
    }

    @Test
    public void streamUrlsNeedRtmpHostAndKeyPathAndServiceUrlsNeedHttps() {
        // With true, the scheme must be rtmp or rtmps in any letter case, with a host and a path.
        // A port and a query are allowed.
        assertTrue(MainActivity.checkStreamUrl("rtmp://live.example.com/app/key", true));
        assertTrue(MainActivity.checkStreamUrl("RTMPS://live.example.com:443/app/key?auth=1", true));
        // A path of only a slash fails.
        assertFalse(MainActivity.checkStreamUrl("rtmp://live.example.com/", true));
        assertFalse(MainActivity.checkStreamUrl("http://live.example.com/app/key", true));
        // Also rejected: user info before the host, a fragment, port 70000 (above 65535), and an
        // unescaped space.
        assertFalse(MainActivity.checkStreamUrl("rtmp://user@live.example.com/app/key", true));
        assertFalse(MainActivity.checkStreamUrl("rtmp://live.example.com/app/key#x", true));
        assertFalse(MainActivity.checkStreamUrl("rtmp://live.example.com:70000/app/key", true));
        assertFalse(MainActivity.checkStreamUrl("rtmp://live.example.com/app key", true));
        // With false, only https passes. A query is refused, and so is the empty string.
        assertTrue(MainActivity.checkStreamUrl("https://member.example.com/base/", false));
        assertFalse(MainActivity.checkStreamUrl("http://member.example.com", false));
        assertFalse(MainActivity.checkStreamUrl("https://member.example.com?x=1", false));
        assertFalse(MainActivity.checkStreamUrl("", false));
    }

    /** The first visible TextView (buttons included) showing exactly this text. */
    private static TextView find(View view, String text) {
        TextView found = findOrNull(view, text);
        assertNotNull("no view shows " + text, found);
        return found;
    }

    private static TextView findOrNull(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the shown characters, so styled text still matches its plain
        // label.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Pre-order search: a TextView parent is tested before its children, and the first
            // match in child order wins.
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findOrNull(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
