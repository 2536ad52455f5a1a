package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorneto.livetranslator.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import stubs.VolcAstStub;
import stubs.VolcTtsStub;
import stubs.WebSocketServer;

/** A Volc TTS voice preview on the VOICE_PREVIEW page, and saving the voice settings. */
@RunWith(RobolectricTestRunner.class)
public class VoicePreviewTest {
    static final String PHONE = "13800000023";
    static final String KEY = "volc-tts-key-23";

    AppHost host;
    MainActivity activity;
    VolcTtsStub tts;
    final Scripted script = new Scripted();
    /**
     * Collects every audio byte the app writes to an AudioTrack; the listener and playedBytes both
     * lock it, so a count read by the test never sees a half-finished write.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> {
        synchronized (played) {
            played.write(audio, 0, audio.length);
        }
    };

    @Before
    public void openVoicePage() throws Exception {
        host = new AppHost();
        activity = host.startAsDeveloper(PHONE, "voice23pass");
        tts = VolcTtsStub.start(InetAddress.getByName("127.0.0.4"), 443, WebSocketServer.defaultTls(),
                new VolcAstStub.Keys(KEY, null, null, null), null);
        // The same stand-in, with a test's script in front of it (an error frame, a held finish).
        WebSocketServer.shared(InetAddress.getByName("127.0.0.4"), 443, null).route(VolcTtsStub.PATH, script);
        ShadowAudioTrack.addAudioDataListener(listener);
        // A Volcengine connection (English) saved on the CONNECTION_EDIT page.
        new ActionClickListener(activity, 16).onClick(null);
        AppHost.idle();
        activity.connectionNameInput.setText("豆包");
        activity.providerSpinner.setSelection(1);
        AppHost.idle();
        activity.volcApiKeyInput.setText(KEY);
        new ActionClickListener(activity, 2).onClick(null);
        // Saving is awaited because the page opened next reads and writes the selected
        // connection's config, which must exist by then.
        AppHost.await(activity, "connection saved", () -> activity.sessionService.selectedConnection() != null);
        new ActionClickListener(activity, 13).onClick(null);
        AppHost.idle();
    }

    @After
    public void tearDown() {
        // The listener was added through ShadowAudioTrack's static method, so it must be removed
        // here or later tests would keep writing into this instance's buffer.
        ShadowAudioTrack.removeAudioDataListener(listener);
        if (tts != null) tts.stop();
        host.stop();
    }

    VoicePreviewPanel panel() {
        return activity.voicePreviewController;
    }

    int playedBytes() {
        synchronized (played) {
            return played.size();
        }
    }

    @Test
    public void activeMemberHearsThePreviewAndSavesVoiceSettings() throws Exception {
        host.server.setMembershipActive(PHONE, 30);
        // Progress 75 is expected back as a stored speechRate of 1.25 once saved.
        panel().speedBar.setProgress(75);
        panel().auditionButton.performClick();
        AppHost.await(activity, "preview audio played", () -> playedBytes() > 0);
        assertEquals("Welcome to today's live stream.", tts.texts.get(0));
        panel().stopButton.performClick();
        // The busy flag going false is the sign that stopping has finished, before the settings
        // are saved.
        AppHost.await(activity, "preview stopped", () -> !activity.sessionService.voicePreviewStatus().optBoolean("busy"));
        panel().splitCheck.setChecked(true);
        panel().saveButton.performClick();
        AppHost.idle();
        JSONObject config = activity.sessionService.selectedConnection().getJSONObject("config");
        assertEquals(1.25, config.getDouble("speechRate"), 1e-9);
        assertTrue(config.getBoolean("splitTtsEnabled"));
        // The voice input is never edited, so this is the voice the connection already holds; the
        // out-of-range test finds it there before any save succeeds.
        assertEquals("en_female_dacey_uranus_bigtts", config.getString("ttsVoice"));
    }

    @Test
    public void resetSavesTheDefaultVoiceAndSpeed() throws Exception {
        panel().speedBar.setProgress(75);
        panel().saveButton.performClick();
        AppHost.idle();
        // Reset comes after a saved rate of 1.25 so the assertion shows that reset overwrites the
        // stored value with 1.0.
        panel().resetButton.performClick();
        AppHost.idle();
        JSONObject config = activity.sessionService.selectedConnection().getJSONObject("config");
        assertEquals(1.0, config.getDouble("speechRate"), 1e-9);
    }

    @Test
    public void previewNeedsAnActiveMembership() throws Exception {
        panel().auditionButton.performClick();
        AppHost.await(activity, "preview refused", () -> !activity.sessionService.voicePreviewStatus().optBoolean("busy"));
        assertEquals("当前账号尚未开通会员", activity.sessionService.previewState);
        assertTrue(tts.texts.isEmpty());
        assertEquals(0, playedBytes());
    }

    @Test
    public void voiceOrSpeedOutOfRangeIsNotSaved() throws Exception {
        // A space and an exclamation mark make this voice id invalid, so saving shows the toast
        // instead.
        panel().voiceInput.setText("en voice!");
        panel().saveButton.performClick();
        AppHost.idle();
        assertEquals("配音标识格式无效", ShadowToast.getTextOfLatestToast());
        String scope = activity.sessionService.accountKey();
        try {
            // Speed 2.01 is just over the accepted range and must throw IllegalArgumentException;
            // fail is reached only if the call returns.
            activity.sessionService.updateVoice(scope, "en_female_dacey_uranus_bigtts", 2.01, true);
            fail("speed 2.01 saved");
        } catch (IllegalArgumentException expected) {
        }
        JSONObject config = activity.sessionService.selectedConnection().getJSONObject("config");
        assertEquals("en_female_dacey_uranus_bigtts", config.getString("ttsVoice"));
        // Neither refused save wrote a speed or the split flag, so the stored config keeps only
        // its voice.
        assertFalse(config.has("speechRate"));
        assertFalse(config.optBoolean("splitTtsEnabled"));
    }

    @Test
    public void serverErrorEventEndsThePreviewWithItsCode() throws Exception {
        host.server.setMembershipActive(PHONE, 30);
        // A nonzero code makes Scripted answer the text frame (event 200) with an error frame
        // carrying 45000001, which must appear in previewState.
        script.errorCode = 45000001;
        panel().auditionButton.performClick();
        AppHost.await(activity, "preview failed", () -> !activity.sessionService.voicePreviewStatus().optBoolean("busy"));
        assertEquals("豆包配音服务返回错误（45000001）", activity.sessionService.previewState);
        assertEquals(0, playedBytes());
    }

    @Test
    public void previewStoppedHalfWayPlaysNothing() throws Exception {
        host.server.setMembershipActive(PHONE, 30);
        script.holdFinish = true;
        panel().auditionButton.performClick();
        // The wait ends once audio sits in the preview player's buffer and the finish frame is
        // held, so the stop lands mid-stream.
        AppHost.await(activity, "audio arriving", () -> activity.sessionService.previewPlayer != null
                && activity.sessionService.previewPlayer.audioBuffer.writeOffset > 0 && script.held != null);
        panel().stopButton.performClick();
        AppHost.idle();
        assertEquals("试听已停止", activity.sessionService.previewState);
        assertFalse(activity.sessionService.voicePreviewStatus().optBoolean("busy"));
        // The finish is delivered only after the stop; the sleep and idle give the app time to
        // react, and it must still play nothing and keep the stopped state.
        script.releaseFinish();
        Thread.sleep(500);
        AppHost.idle();
        assertEquals(0, playedBytes());
        assertEquals("试听已停止", activity.sessionService.previewState);
    }

    /** Passes every frame to the stand-in, unless told to answer the text with an error frame or hold the finish. */
    final class Scripted implements WebSocketServer.Handler {
        /**
         * These flags are volatile because the test thread sets them while the server's connection
         * threads read them.
         */
        volatile int errorCode;
        volatile boolean holdFinish;
        volatile WebSocketServer.Connection held;
        byte[] heldFrame;

        @Override
        public int check(WebSocketServer.Request request) {
            return tts.check(request);
        }

        @Override
        public String refusalBody(WebSocketServer.Request request, int status) {
            return tts.refusalBody(request, status);
        }

        @Override
        public void onOpen(WebSocketServer.Connection connection) throws IOException {
            tts.onOpen(connection);
        }

        @Override
        public void onBinary(WebSocketServer.Connection connection, byte[] data) throws IOException {
            // The event number is read as a big-endian int from bytes 4 to 7 of each binary frame.
            int event = ByteBuffer.wrap(data, 4, 4).getInt();
            if (event == 200 && errorCode != 0) {
                byte[] body = "{\"error\":\"quota exceeded\"}".getBytes(StandardCharsets.UTF_8);
                // The reply is a four-byte header, then the error code and the body length as
                // big-endian ints, then the JSON body, 12 + body.length bytes in all.
                connection.sendBinary(ByteBuffer.allocate(12 + body.length).put(new byte[]{0x11, (byte) 0xf0, 0x10, 0})
                        .putInt(errorCode).putInt(body.length).put(body).array());
                return;
            }
            if (event == 102 && holdFinish) {
                synchronized (this) {
                    held = connection;
                    heldFrame = data;
                }
                return;
            }
            tts.onBinary(connection, data);
        }

        /**
         * Synchronized with the block that stores held and heldFrame, so both are read as one
         * pair.
         */
        synchronized void releaseFinish() {
            try {
                tts.onBinary(held, heldFrame);
            } catch (IOException closedByTheApp) {
                // The stopped preview may already have closed its socket.
            }
        }
    }
}
