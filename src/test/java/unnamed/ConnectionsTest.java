/*
 * Drives the connection list and editor pages through the activity's click listeners. The test
 * saves a connection and sees it marked in use, runs its check against a local realtime websocket
 * stub, and deletes it through the confirm dialog.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorneto.livetranslator.MainActivity;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.QwenRealtimeStub;
import stubs.WebSocketServer;

/** Manage BYOK connections on CONNECTION / CONNECTION_EDIT and check one against the Qwen realtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
    static final String KEY = "sk-rt-1";

    final AppHost host = new AppHost();
    QwenRealtimeStub qwen;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // The stub listens on a loopback address at port 443 with TLS, and accepts only this key
        // and the "ws-test" workspace typed in below.
        qwen = QwenRealtimeStub.start(InetAddress.getByName("127.0.0.2"), 443, WebSocketServer.defaultTls(), KEY, "ws-test");
        a = host.startAsDeveloper("13800138002", "secret123");
        new ActionClickListener(a, 12).onClick(null);
        AppHost.idle();
    }

    @After
    public void tearDown() {
        host.stop();
        if (qwen != null) qwen.stop();
    }

    @Test
    public void addsChecksAndDeletesAQwenConnection() {
        // The listener with id 16 opens the editor whose input fields are filled next.
        new ActionClickListener(a, 16).onClick(null);
        AppHost.idle();
        a.connectionNameInput.setText("studio");
        a.workspaceInput.setText("ws-test");
        a.apiKeyInput.setText(KEY);
        a.saveConnectionButton.performClick();
        AppHost.await(a, "saved", () -> "连接已保存并设为使用中".equals(a.sessionService.status.message));
        new ActionClickListener(a, 12).onClick(null);
        AppHost.idle();
        assertTrue(text(), text().contains("● 使用中 · studio（千问"));
        assertTrue(a.sessionService.hasDeveloperConfig());
        // Rows are listed oldest first, so the last "检查" button belongs to the connection just
        // saved.
        last(a.getWindow().getDecorView(), "检查").performClick();
        AppHost.await(a, "check passed", () -> text().contains("连接检查通过"));
        // A passing check has sent a session.update message to the stub.
        assertTrue(qwen.received.toString().contains("\"type\":\"session.update\""));
        last(a.getWindow().getDecorView(), "删除").performClick();
        AppHost.idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(a, "row removed", () -> !text().contains("studio（千问"));
    }

    String text() {
        return AppHost.screenText(a.getWindow().getDecorView());
    }

    /** The last shown view whose text is LABEL (rows are listed oldest first). */
    static View last(View view, String label) {
        View found = null;
        // A hidden view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) view).getText())) found = view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View inner = last(group.getChildAt(i), label);
                // Each later match overwrites found, so the last match in depth-first order is
                // returned.
                if (inner != null) found = inner;
            }
        }
        return found;
    }
}
