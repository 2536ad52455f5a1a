/*
 * Robolectric tests that run live translation from the LIVE screen over a connection the account
 * saved with its own provider key, against local WebSocket stubs. `setUp` starts one realtime stub
 * and a speech-translation and TTS pair bound to the provider host addresses on port 443 with
 * default TLS, then logs in as a developer and grants audio and notification permissions. Each
 * test saves a connection through the connection form, feeds a synthetic tone into audio capture
 * and starts from LIVE. It then polls the shared activity `a` and the stubs' recorded traffic, and
 * stops with the same click that started the session. Starting needs an active membership set on
 * the server first; without one the start is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorneto.livetranslator.MainActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.QwenRealtimeStub;
import stubs.VolcAstStub;
import stubs.VolcTtsStub;
import stubs.WebSocketServer;

/** Live translation from LIVE over the account's own provider connection. */
@RunWith(RobolectricTestRunner.class)
public class OwnKeyTranslationTest {
    /**
     * The two keys are handed to the stubs in `setUp` and also typed into the connection forms, so
     * the saved connections carry what the stubs were started with.
     */
    static final String PHONE = "13800000010";
    static final String QWEN_KEY = "sk-own-10";
    static final String VOLC_KEY = "volc-own-11";

    /**
     * Hosts the activity and its server; `tearDown` stops it before the stubs.
     */
    final AppHost host = new AppHost();
    QwenRealtimeStub qwen;
    VolcAstStub ast;
    VolcTtsStub tts;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // The workspace passed here is the same one `saveQwen` types into the form.
        qwen = QwenRealtimeStub.start(InetAddress.getByName("ws-test.cn-beijing.maas.aliyuncs.com"), 443,
                WebSocketServer.defaultTls(), QWEN_KEY, "ws-test");
        InetAddress volc = InetAddress.getByName("openspeech.bytedance.com");
        // One key set serves both speech stubs, which share the resolved host address; only the
        // first of the four slots is filled.
        VolcAstStub.Keys keys = new VolcAstStub.Keys(VOLC_KEY, null, null, null);
        ast = VolcAstStub.start(volc, 443, WebSocketServer.defaultTls(), keys, null);
        tts = VolcTtsStub.start(volc, 443, WebSocketServer.defaultTls(), keys, null);
        a = host.startAsDeveloper(PHONE, "ownkey10pass");
        // Audio capture needs the record permission, so it is granted before any test presses
        // start.
        shadowOf(a.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void tearDown() {
        // The audio source is held statically by the shadow, so it is cleared here so the tone
        // from `startFromLive` does not carry into the next test.
        ShadowAudioRecord.clearSource();
        host.stop();
        // Each stub may be null if `setUp` failed before starting it.
        if (qwen != null) qwen.stop();
        if (ast != null) ast.stop();
        if (tts != null) tts.stop();
    }

    @Test
    public void qwenConnectionTranslatesFromLiveAndStops() {
        // The membership must be active before start; `ownKeyStartNeedsAnActiveMembership` shows
        // the refusal without it.
        host.server.setMembershipActive(PHONE, 30);
        saveQwen("studio", QWEN_KEY);
        startFromLive();
        // The stub's translation contains "segment"; once it arrives, the test checks that the
        // same text is shown on screen.
        await("translated text", () -> a.sessionState.translatedText != null && a.sessionState.translatedText.contains("segment"));
        assertTrue(AppHost.screenText(a.getWindow().getDecorView()).contains(a.sessionState.translatedText));
        // The listener that started translation toggles it off here, and `await` waits until
        // `translating` is false.
        new MainActivityClickListener(a, 19).onClick(null);
        await("stopped", () -> !a.sessionState.translating);
    }

    @Test
    public void volcConnectionTranslatesFromLiveAndStops() {
        host.server.setMembershipActive(PHONE, 30);
        saveVolc("豆包", VOLC_KEY);
        startFromLive();
        await("translated text", () -> a.sessionState.translatedText != null && a.sessionState.translatedText.contains("segment"));
        // A byte count above zero proves captured audio reached the speech-translation socket.
        assertTrue(ast.audioBytes.get() > 0);
        new MainActivityClickListener(a, 19).onClick(null);
        await("stopped", () -> !a.sessionState.translating);
        assertEquals(Integer.valueOf(100), ast.received.get(0));
        // No voice was configured in this test, so nothing is sent to the TTS socket.
        assertTrue(tts.texts.isEmpty());
    }

    @Test
    public void splitTtsSpeaksTheVolcTranslationThroughTheTtsSocket() {
        host.server.setMembershipActive(PHONE, 30);
        saveVolc("豆包", VOLC_KEY);
        // A voice is set for the account before start; this makes the session send translated text
        // to the separate TTS stub.
        a.sessionService.updateVoice(a.sessionService.accountKey(), "en_female_dacey_uranus_bigtts", 1.0, true);
        startFromLive();
        await("translated text", () -> a.sessionState.translatedText != null && a.sessionState.translatedText.contains("segment"));
        await("translation spoken by the TTS socket", () -> !tts.texts.isEmpty());
        assertTrue(tts.texts.get(0), tts.texts.get(0).contains("segment"));
        // The TTS session's connection is read under its own monitor, the same lock the check
        // below takes while the session keeps running.
        DubbingSession dubbing = ((TtsSession) a.sessionService.translationSession).connection;
        await("the spoken sentence finished", () -> {
            synchronized (dubbing) {
                return !dubbing.seenIds.isEmpty();
            }
        });
        // Translation must still be on after a spoken sentence finishes; the status message is
        // shown if it is not.
        assertTrue(a.sessionService.status.message, a.sessionState.translating);
        new MainActivityClickListener(a, 19).onClick(null);
        await("stopped", () -> !a.sessionState.translating);
    }

    @Test
    public void correctionMidSessionTakesEffectThroughANewCorpus() {
        host.server.setMembershipActive(PHONE, 30);
        saveQwen("studio", QWEN_KEY);
        startFromLive();
        await("translated text", () -> a.sessionState.translatedText != null && a.sessionState.translatedText.contains("corpus"));
        // Advances the main looper by 500 ms so the switch below is not held back by recent
        // speech.
        hostPauses();
        new ActionClickListener(a, 29).onClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> inputs = new ArrayList<>();
        // `editTexts` walks the views depth-first, so index 0 and index 1 are the dialog's first
        // two inputs in layout order.
        editTexts(dialog.getWindow().getDecorView(), inputs);
        inputs.get(0).setText("保温杯");
        inputs.get(1).setText("thermos");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The status message confirms the session switched to the new word material and carried
        // on.
        await("switched", () -> "新词料已生效，同传继续".equals(a.sessionService.status.message));
        assertTrue(a.sessionService.corrections.toString(), a.sessionService.corrections.toString().contains("thermos"));
        // The last `session.update` sent to the realtime stub must carry the correction as a JSON
        // source-to-target pair.
        assertTrue(lastSessionUpdate(), lastSessionUpdate().contains("\"保温杯\":\"thermos\""));
        new MainActivityClickListener(a, 19).onClick(null);
        await("stopped", () -> !a.sessionState.translating);
        // The correction is still in the stored terms after stopping, so it was saved as well as
        // applied.
        assertTrue(a.sessionService.readKnowledge("terms").toString().contains("thermos"));
    }

    @Test
    public void productPickedMidSessionDrivesTheHotwords() throws Exception {
        host.server.setMembershipActive(PHONE, 30);
        // An approved product with one term is stored as `products` revision 1 under the account
        // id before the session starts.
        JSONObject product = new JSONObject().put("id", "p-cup").put("name", "保温杯").put("status", "approved")
                .put("terms", new JSONArray().put(new JSONObject().put("sourceText", "保温杯").put("targetText", "vacuum flask")
                        .put("targetLanguage", "en")));
        a.sessionService.store.saveKnowledge(a.sessionService.account.getString("account_id"), "products",
                new JSONObject().put("revision", 1).put("products", new JSONArray().put(product)));
        saveQwen("studio", QWEN_KEY);
        startFromLive();
        await("translated text", () -> a.sessionState.translatedText != null && a.sessionState.translatedText.contains("corpus"));
        hostPauses();
        new ActionClickListener(a, 28).onClick(null);
        // Picks the list item at index 1 in the product picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await("switched", () -> "新词料已生效，同传继续".equals(a.sessionService.status.message));
        assertEquals("p-cup", a.sessionService.currentProductId);
        // The product's term reaches the realtime stub as a hotword pair in `session.update`.
        assertTrue(lastSessionUpdate(), lastSessionUpdate().contains("\"保温杯\":\"vacuum flask\""));
        new MainActivityClickListener(a, 19).onClick(null);
        await("stopped", () -> !a.sessionState.translating);
    }

    @Test
    public void connectionIsUsedAgainAndEditedWithItsStoredKey() throws Exception {
        saveQwen("studio", QWEN_KEY);
        String studio = a.sessionService.selectedConnection().getString("id");
        saveQwen("backup", "sk-backup-2");
        // Saving a connection selects it, so the second save makes "backup" the selected one.
        assertEquals("backup", a.sessionService.selectedConnection().getString("name"));
        new ActionClickListener(a, 12).onClick(null);
        AppHost.idle();
        // Code 4 on the studio row makes it the connection in use; code 3 below opens it for
        // editing.
        new ConnectionClickListener(a, studio, 4).onClick(null);
        AppHost.await(a, "studio in use", () -> "已切换使用中的连接".equals(a.sessionService.status.message));
        assertEquals(studio, a.sessionService.selectedConnection().getString("id"));
        new ConnectionClickListener(a, studio, 3).onClick(null);
        AppHost.idle();
        assertEquals("studio", a.connectionNameInput.getText().toString());
        // The key field stays empty when a connection is edited.
        assertEquals("", a.apiKeyInput.getText().toString());
        a.connectionNameInput.setText("studio B");
        a.saveConnectionButton.performClick();
        AppHost.await(a, "edited", () -> "studio B".equals(a.sessionService.selectedConnection().optString("name")));
        JSONObject edited = a.sessionService.selectedConnection();
        assertEquals(studio, edited.getString("id"));
        // Saving with the empty key field keeps the stored key, and the id is kept too.
        assertEquals(QWEN_KEY, edited.getJSONObject("config").getString("apiKey"));
        // No connection is left with the old name, so the edit replaced the entry in place.
        assertFalse(a.sessionService.connections().toString().contains("\"name\":\"studio\""));
    }

    @Test
    public void ownKeyStartNeedsAnActiveMembership() {
        saveQwen("studio", QWEN_KEY);
        startFromLive();
        await("refused", () -> !a.sessionState.translating);
        assertEquals("余额不够了", a.sessionService.status.message);
        // The refusal comes before any connection is made, so the realtime stub has received no
        // events.
        assertTrue(qwen.received.isEmpty());
    }

    String lastSessionUpdate() {
        String last = "";
        // The stub's list is read under its lock; the last `session.update` wins, and "" is
        // returned when there is none, so any `contains` check on it then fails.
        synchronized (qwen.received) {
            for (JSONObject event : qwen.received) {
                if ("session.update".equals(event.optString("type"))) last = event.toString();
            }
        }
        return last;
    }

    /**
     * Collects `EditText`s depth-first in child order; callers rely on this order when they index
     * the result.
     */
    static void editTexts(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) editTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    void startFromLive() {
        ShadowAudioRecord.setSource(new OwnKeyRulesTest.ToneSource(16000)); // 1 s of speech, then a pause
        a.navigateTo(ScreenRoute.LIVE);
        // The start click is sent only once the account is no longer busy.
        await("idle account", () -> !a.sessionState.accountBusy);
        new MainActivityClickListener(a, 19).onClick(null);
    }

    void saveVolc(String name, String key) {
        new ActionClickListener(a, 16).onClick(null);
        AppHost.idle();
        a.connectionNameInput.setText(name);
        // The provider selection is applied and the looper idled before the key is typed into the
        // separate key field.
        a.providerSpinner.setSelection(1);
        AppHost.idle();
        a.volcApiKeyInput.setText(key);
        a.saveConnectionButton.performClick();
        // A save selects the new connection, so a matching name on the selected connection means
        // the save finished.
        AppHost.await(a, "saved", () -> name.equals(a.sessionService.selectedConnection().optString("name")));
    }

    /** The host pauses after the answer: a switch waits 500 ms after the last speech event. */
    static void hostPauses() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /**
     * Waits up to 15 s of wall-clock time, idling the main looper, checking the condition and
     * sleeping 20 ms each round; on timeout it fails with the service status and every event the
     * realtime stub received.
     */
    void await(String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            AppHost.idle();
            if (done.getAsBoolean()) return;
            // An interrupt turns into a test failure instead of being swallowed.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        SessionState st = a.sessionService.status;
        throw new AssertionError("timed out waiting for " + what + ": " + st.state + " / " + st.message + " / pending " + a.pendingMode
                + " / translating " + st.translating + " / qwen " + qwen.received);
    }

    void saveQwen(String name, String key) {
        new ActionClickListener(a, 16).onClick(null);
        AppHost.idle();
        a.connectionNameInput.setText(name);
        a.workspaceInput.setText("ws-test");
        a.apiKeyInput.setText(key);
        a.saveConnectionButton.performClick();
        AppHost.await(a, "saved", () -> name.equals(a.sessionService.selectedConnection().optString("name")));
    }
}
