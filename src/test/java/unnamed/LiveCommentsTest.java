/*
 * Runs the live comment flow end to end under Robolectric. setUp starts the TikToolsStub and
 * DashScopeChatStub servers, signs in as a developer and reaches the panel held in chatController.
 * Each test then works the page only through controls found by their visible label. saveSettings
 * must run before connecting: it types the channel, Tik.Tools key, cookie and translation key that
 * the test also registers with the stubs. tearDown presses the panel's stop action, then stops the
 * host and both stubs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorneto.livetranslator.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DashScopeChatStub;
import stubs.TikToolsStub;

/** Live comments on the CHAT page, translated, against the Tik.Tools and DashScope stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LiveCommentsTest {
    /**
     * The same value is typed into the Tik.Tools settings form and registered with tik.account.
     */
    static final String TIK_KEY = "tik-key-1";
    /**
     * DashScopeChatStub is started with this key, and the same key is typed into the translation
     * settings.
     */
    static final String QWEN_KEY = "sk-qwen-1";
    static final String COOKIE = "sessionid=abc123; tt-target-idc=useast5";

    final AppHost host = new AppHost();
    TikToolsStub tik;
    DashScopeChatStub dash;
    MainActivity a;
    LiveCommentPanel panel;

    @Before
    public void setUp() throws Exception {
        tik = TikToolsStub.start();
        dash = DashScopeChatStub.start(QWEN_KEY);
        a = host.startAsDeveloper("13800138001", "secret123");
        // Idling lets the click's work on the main looper finish before chatController is read.
        // The assert stops setUp at once if the click did not leave a panel there.
        new MainActivityClickListener(a, 12).onClick(null);
        AppHost.idle();
        panel = a.chatController;
        assertNotNull(panel);
    }

    @After
    public void tearDown() {
        // The page's stop button: the service outlives the test, and its chat client would go on
        // reconnecting to the next test's stand-in with the same key.
        if (panel != null) new ActionRunnable(panel, 9).run();
        // The panel is stopped first, then the host, then both stubs.
        host.stop();
        if (tik != null) tik.stop();
        if (dash != null) dash.stop();
    }

    @Test
    public void connectsToLiveCommentsAndShowsATranslatedComment() throws Exception {
        // The channel saved here is the one used by tik.goLive, tik.sockets and tik.chat below.
        saveSettings("shop_host");
        tik.account(TIK_KEY, "pro", 100, 1);
        tik.goLive("shop_host", "room-7");
        click("连接公屏");
        // Two waits in order. First the stub must see exactly one socket for the channel, so a
        // second connection makes this wait time out. Only then is the client's connection state
        // checked.
        AppHost.await(a, "comment socket", () -> tik.sockets("shop_host").size() == 1);
        AppHost.await(a, "room joined", () -> a.sessionService.chatClient.getConnectionState() == 3);
        // The comment is pushed only after both waits pass.
        tik.chat("shop_host", "m-1", "u-1", "viewer_one", "Viewer", "how much is the red one");
        AppHost.await(a, "comment shown", () -> text().contains("how much is the red one"));
        // The whole translated line is matched, prefix included, so a change in how the page
        // labels translations breaks this wait.
        AppHost.await(a, "translation shown", () -> text().contains("中文：[auto→Chinese] how much is the red one"));
        assertTrue(text().contains("已连接直播间"));
        // The comment was translated with exactly one DashScope request, not one per redraw.
        assertEquals(1, dash.requests.size());
    }

    // ---- helpers ----

    /** Saves the Tik.Tools connection and the translation key through the page's connection settings. */
    void saveSettings(String channel) {
        click("工具与设置 ▾");
        // Item id 0 of the tools popup is fired directly, without the menu being shown.
        panel.popupMenu.getMenu().performIdentifierAction(0, 0);
        AppHost.idle();
        click("Tik.Tools 连接");
        // Indexes follow layout order: channel, key, cookie. Adding or reordering an input on this
        // form shifts them.
        List<EditText> fields = editTexts();
        fields.get(0).setText(channel);
        fields.get(1).setText(TIK_KEY);
        fields.get(2).setText(COOKIE);
        click("保存 Tik.Tools 设置");
        click("翻译服务");
        // Collected again because the translation form shows different fields. Only index 1 is
        // filled, and index 0 is left as it is.
        fields = editTexts();
        fields.get(1).setText(QWEN_KEY);
        click("保存翻译设置");
        // Leaves the settings before the test presses connect.
        click("返回");
    }

    String text() {
        return AppHost.screenText(a.getWindow().getDecorView());
    }

    /**
     * A missing label fails with the full screen text. The idle afterwards runs work the click
     * posted before the next step.
     */
    void click(String label) {
        View view = AppHost.find(a.getWindow().getDecorView(), label);
        assertNotNull("no control " + label + "; screen:\n" + text(), view);
        view.performClick();
        AppHost.idle();
    }

    List<EditText> editTexts() {
        List<EditText> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View view, List<EditText> out) {
        // A hidden view's whole subtree is skipped, so fields of a page not on screen are never
        // returned. The depth-first order gives the field indexes that saveSettings relies on.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
