/*
 * Checks own-key connection rules by driving MainActivity through AppHost under Robolectric, with
 * stub speech servers answering over TLS. setUp binds the shared WebSocketServer on port 443,
 * starts the app as a developer and grants audio and notification permissions; tearDown clears the
 * fake audio source, stops the host and removes the handler route, so the next test starts clean.
 * Tests save connections through the form (saveQwen, saveVolc), run connection checks or start a
 * translation fed by ToneSource audio, then assert on screen text via text() and on sessionService
 * state; one test compares ResultHelper's start frame byte for byte.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.dorneto.livetranslator.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.QwenRealtimeStub;
import stubs.VolcAstStub;
import stubs.WebSocketServer;

/** The rules the own-key jobs rest on: complete credentials, the check (Volc, time limit), provider errors, no switch mid-speech, the Volc start frame. */
@RunWith(RobolectricTestRunner.class)
public class OwnKeyRulesTest {
    /**
     * Account used by setUp to sign in and by membership activation in the translation tests.
     */
    static final String PHONE = "13800000110";
    /**
     * Key that the QwenRealtimeStub instances accept and saveQwen enters.
     */
    static final String KEY = "sk-own-rules";

    final AppHost host = new AppHost();
    /**
     * Shared server; each test installs its own handler on QwenRealtimeStub.PATH, which tearDown
     * removes.
     */
    WebSocketServer server;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // WebSocketServer.shared suggests one listener reused across tests; the route/unroute
        // pairing keeps handlers from leaking between them.
        server = WebSocketServer.shared(InetAddress.getByName("ws-test.cn-beijing.maas.aliyuncs.com"), 443, WebSocketServer.defaultTls());
        a = host.startAsDeveloper(PHONE, "ownrules10pass");
        shadowOf(a.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        host.stop();
        server.unroute(QwenRealtimeStub.PATH);
    }

    @Test
    public void connectionMissingItsKeyIsNotSaved() {
        // The same ActionClickListener with 16 opens the connection form in saveQwen and saveVolc.
        new ActionClickListener(a, 16).onClick(null);
        AppHost.idle();
        a.connectionNameInput.setText("studio");
        a.workspaceInput.setText("ws-test");
        a.saveConnectionButton.performClick();
        AppHost.idle();
        assertEquals("请输入 API Key。", String.valueOf(a.apiKeyInput.getError()));
        // Index 1 switches the form to the provider whose fields saveVolc fills; idle lets the
        // switch take effect before the fields are set.
        a.providerSpinner.setSelection(1);
        AppHost.idle();
        a.connectionNameInput.setText("豆包");
        a.volcAppIdInput.setText("app-1");
        a.saveConnectionButton.performClick();
        AppHost.idle();
        assertEquals("请填写 API Key，或应用凭据组合（appId/appKey 与 accessKey）。", String.valueOf(a.volcApiKeyInput.getError()));
        String saved = a.sessionService.connections().toString();
        // The saved connections must contain none of the entered values, so a failed save leaves
        // no partial record.
        assertFalse(saved, saved.contains("studio") || saved.contains("豆包") || saved.contains("app-1"));
        assertFalse(a.hasCustomConnection());
    }

    @Test
    public void checkWithNoAnswerTimesOutAfterTwelveSeconds() {
        AtomicBoolean opened = new AtomicBoolean();
        // The handler records the open and never answers, so the app's check can only end by its
        // own timeout.
        server.route(QwenRealtimeStub.PATH, new WebSocketServer.Handler() {
            @Override
            public void onOpen(WebSocketServer.Connection connection) {
                opened.set(true);
            }
        });
        saveQwen();
        new ActionClickListener(a, 12).onClick(null);
        AppHost.idle();
        // ActionClickListener with 12 shows the connection list; the last "检查" button is the one
        // clicked.
        ConnectionsTest.last(a.getWindow().getDecorView(), "检查").performClick();
        AppHost.await(a, "socket open", opened::get);
        // Main looper time is advanced by hand: 11 seconds show no timeout text, one more second
        // shows it, pinning the limit at 12 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(text().contains("检查超时"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.await(a, "timeout shown", () -> text().contains("检查超时，请确认网络、区域、业务空间和密钥"));
        assertFalse(text().contains("连接检查通过"));
    }

    @Test
    public void providerErrorEventStopsTheTranslation() throws Exception {
        QwenRealtimeStub qwen = new QwenRealtimeStub(KEY, "ws-test");
        // Wraps QwenRealtimeStub and answers the first audio append with a provider error event;
        // every other message goes to the stub unchanged.
        server.route(QwenRealtimeStub.PATH, new WebSocketServer.Handler() {
            @Override
            public int check(WebSocketServer.Request request) {
                return qwen.check(request);
            }

            @Override
            public void onOpen(WebSocketServer.Connection connection) throws IOException {
                qwen.onOpen(connection);
            }

            @Override
            public void onText(WebSocketServer.Connection connection, String text) throws IOException {
                if (text.contains("input_audio_buffer.append")) {
                    connection.sendText("{\"type\":\"error\",\"event_id\":\"e1\",\"error\":{\"type\":\"invalid_request_error\","
                            + "\"code\":\"insufficient_quota\",\"message\":\"The account has no quota left.\"}}");
                    return;
                }
                qwen.onText(connection, text);
            }
        });
        // Active membership is set first so starting a translation is not blocked by the account.
        host.server.setMembershipActive(PHONE, 30);
        saveQwen();
        // 16000 samples is one second of tone at 16 kHz, followed by silence.
        ShadowAudioRecord.setSource(new ToneSource(16000));
        a.navigateTo(ScreenRoute.LIVE);
        AppHost.await(a, "idle account", () -> !a.sessionState.accountBusy);
        new MainActivityClickListener(a, 19).onClick(null);
        AppHost.await(a, "started", () -> a.sessionState.translating);
        AppHost.await(a, "stopped by the error", () -> !a.sessionState.translating);
        assertEquals("ERROR", a.sessionService.status.state);
        // The status message carries QW_ERROR_QUOTA, so the app maps the insufficient_quota error
        // code to it.
        assertEquals("千问拒绝了本次同传（QW_ERROR_QUOTA），请检查连接、额度和业务空间权限", a.sessionService.status.message);
    }

    @Test
    public void correctionIsRefusedWhileTheHostSpeaks() throws Exception {
        QwenRealtimeStub qwen = new QwenRealtimeStub(KEY, "ws-test");
        server.route(QwenRealtimeStub.PATH, qwen);
        host.server.setMembershipActive(PHONE, 30);
        saveQwen();
        // With Long.MAX_VALUE tone samples no silence ever comes, so the app never sees a pause.
        ShadowAudioRecord.setSource(new ToneSource(Long.MAX_VALUE)); // the host never pauses
        a.navigateTo(ScreenRoute.LIVE);
        AppHost.await(a, "idle account", () -> !a.sessionState.accountBusy);
        new MainActivityClickListener(a, 19).onClick(null);
        // 16 kHz 16-bit audio is 32000 bytes per second, so over 64000 bytes means more than two
        // seconds sent.
        AppHost.await(a, "two seconds of speech sent", () -> qwen.audioBytes.get() > 64000);
        new ActionClickListener(a, 29).onClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> inputs = new ArrayList<>();
        OwnKeyTranslationTest.editTexts(dialog.getWindow().getDecorView(), inputs);
        inputs.get(0).setText("保温杯");
        inputs.get(1).setText("thermos");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The correction is refused during speech: none is stored, translation keeps running, and
        // a second click on the same start control stops it.
        assertTrue(text(), text().contains("请停顿片刻，等当前原话翻译完成后再换入"));
        assertEquals("[]", a.sessionService.corrections.toString());
        assertTrue(a.sessionState.translating);
        new MainActivityClickListener(a, 19).onClick(null);
        AppHost.await(a, "stopped", () -> !a.sessionState.translating);
    }

    @Test
    public void volcCheckPassesWithItsKeyAndReportsARefusedOne() throws Exception {
        // The Volc stub listens on 443 with TLS and accepts only the key "volc-rules", so a
        // different key is refused.
        VolcAstStub ast = VolcAstStub.start(InetAddress.getByName("openspeech.bytedance.com"), 443, WebSocketServer.defaultTls(),
                new VolcAstStub.Keys("volc-rules", null, null, null), null);
        try {
            saveVolc("豆包", "volc-rules");
            new ActionClickListener(a, 12).onClick(null);
            AppHost.idle();
            ConnectionsTest.last(a.getWindow().getDecorView(), "检查").performClick();
            AppHost.await(a, "check passed", () -> text().contains("连接检查通过"));
            // The first value the stub received must be 100.
            assertEquals(Integer.valueOf(100), ast.received.get(0));
            // A second connection with an unknown key makes the same check end in the refusal
            // message.
            saveVolc("豆包备用", "volc-wrong");
            new ActionClickListener(a, 12).onClick(null);
            AppHost.idle();
            ConnectionsTest.last(a.getWindow().getDecorView(), "检查").performClick();
            AppHost.await(a, "check refused", () -> text().contains("无法连接豆包服务，请检查网络"));
        } finally {
            ast.stop();
        }
    }

    @Test
    public void volcStartFrameCarriesModeLanguagesAndGlossary() {
        // The glossary includes a row with a blank source and a one-element row; the expected hex
        // fixes exactly how they appear in the frame.
        byte[] frame = ResultHelper.buildSessionConfig("conn-1", "s2s", "en",
                new String[][]{{"保温杯", "thermos"}, {" ", "x"}, {"只一"}});
        assertEquals("0a083206636f6e6e2d3110641a280a1d61636d652d6c6976652d7472616e736c6174696f6e2d616e64726f6964"
                + "1207616e64726f6964221122037761762a0372617738807d401048012a08220370636d38807d32260a0373327312027a68"
                + "1a02656ea2061652140a09e4bf9de6b8a9e69daf1207746865726d6f73", HexFormat.of().formatHex(frame));
    }

    /**
     * Saving selects the new connection, so waiting for the selected name to be "studio" confirms
     * the save.
     */
    void saveQwen() {
        new ActionClickListener(a, 16).onClick(null);
        AppHost.idle();
        a.connectionNameInput.setText("studio");
        a.workspaceInput.setText("ws-test");
        a.apiKeyInput.setText(KEY);
        a.saveConnectionButton.performClick();
        AppHost.await(a, "saved", () -> "studio".equals(a.sessionService.selectedConnection().optString("name")));
    }

    void saveVolc(String name, String key) {
        new ActionClickListener(a, 16).onClick(null);
        AppHost.idle();
        a.connectionNameInput.setText(name);
        // The provider is switched, and the looper idled, before the key is entered so the key
        // lands in the field that provider uses.
        a.providerSpinner.setSelection(1);
        AppHost.idle();
        a.volcApiKeyInput.setText(key);
        a.saveConnectionButton.performClick();
        AppHost.await(a, "saved", () -> name.equals(a.sessionService.selectedConnection().optString("name")));
    }

    /** 16 kHz PCM16 at real-time pace: a 440 Hz tone for toneSamples samples, then silence. */
    static final class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        final long toneSamples;
        long samples;

        ToneSource(long toneSamples) {
            this.toneSamples = toneSamples;
        }

        short next() {
            // Post-increment compares the old count with toneSamples, then the sine uses the new
            // one; amplitude 8000 stays well inside the short range.
            return samples++ < toneSamples ? (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 16000.0)) : 0;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Rounds the request down to whole 16-bit samples, e.g. 1023 bytes gives 1022.
            int n = size & ~1;
            for (int i = 0; i < n; i += 2) {
                short v = next();
                // Low byte first: little-endian PCM16.
                data[offset + i] = (byte) v;
                data[offset + i + 1] = (byte) (v >> 8);
            }
            // At 16 kHz 16-bit, 32 bytes play per millisecond, so 3200 bytes sleep 100 ms.
            try { Thread.sleep(n / 32); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return n;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) data[offset + i] = next();
            // 16 samples per millisecond, so 1600 samples sleep 100 ms.
            try { Thread.sleep(size / 16); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return size;
        }
    }

    /**
     * All text currently shown in the activity window, used for the message assertions.
     */
    String text() {
        return AppHost.screenText(a.getWindow().getDecorView());
    }
}
