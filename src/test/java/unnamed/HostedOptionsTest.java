/*
 * Exercises the hosted translation's start options by reusing a HostedTranslationTest instance for
 * login, teardown and polling. Each test logs in with a tone-playing microphone and picks an
 * option through the click listeners. It then starts and confirms a hosted session and reads the
 * configuration the server confirmed for it. click taps a view found by its text in the open
 * dialog or on the page, first finds the first view of a type, and device builds audio devices
 * with fixed ids for the two-phone test. The push test also runs an RTMP ingest server so push
 * outcomes reach the status text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorneto.livetranslator.MainActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import stubs.RtmpServer;

/**
 * The hosted translation's options (two-phone output, output track, audience
 * language, route and voice, subtitle overlay and cost cap), each set from its own button and
 * seen in the session the server confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedOptionsTest {
    /**
     * JUnit does not run this instance as a test here: its logIn and tearDown are called from this
     * class's own setup and teardown, so its activity, host and await helpers serve these tests.
     */
    final HostedTranslationTest h = new HostedTranslationTest();
    MainActivity activity;

    @Before
    public void logIn() throws Exception {
        h.logIn();
        activity = h.activity;
        // Set after login so every session started here hears the tone; h.tearDown clears the
        // source again.
        ShadowAudioRecord.setSource(new HostedTranslationTest.ToneSource());
    }

    @After
    public void tearDown() {
        h.tearDown();
    }

    @Test
    @Config(shadows = RoutableAudioTrack.class)
    public void twoPhoneModePlaysTheVoiceOnTheChosenWiredOutput() throws Exception {
        // The ids matter to the assertions: the track's preferred device must be the USB headset
        // with id 9, not the microphone with id 7.
        AudioDeviceInfo mic = device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 7, 1);
        AudioDeviceInfo usb = device(AudioDeviceInfo.TYPE_USB_HEADSET, 9, 2);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).setInputDevices(List.of(mic));
        shadowOf(audio).setOutputDevices(List.of(usb));
        ShadowAudioTrack.setRoutedDevice(usb); // the platform routes the track where it was asked to
        // A one-element array lets the listener lambda set the flag; it turns true once any
        // written byte is nonzero, so silent output never passes the wait below.
        boolean[] voiced = {false};
        ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> {
            for (byte b : data) voiced[0] |= b != 0;
        };
        ShadowAudioTrack.addAudioDataListener(played); // ShadowAudioTrack's resetter clears both after the test
        // Opens the start options and picks option 1, which the assertion below shows is saved as
        // the external mode.
        new MainActivityClickListener(activity, 17).onClick(null);
        AppHost.idle();
        new MainMenuClickListener(activity, 1).onClick(null);
        AppHost.idle();
        click("已准备好");
        assertEquals("external", activity.sessionService.easyStartSettings().optString("mode"));
        startAndConfirm();
        assertEquals("audio", configuration().optString("output_mode"));
        // RoutableAudioTrack accepts the routing request, so the track keeps the USB sink as its
        // preferred device.
        assertEquals(9, activity.sessionService.externalOutput.audioSession.audioTrack.getPreferredDevice().getId());
        h.await("translated voice on the wired output", () -> voiced[0]);
        // The foreground notification's text must carry the line expected while this mode runs.
        assertTrue(shadowOf(activity.sessionService).getLastForegroundNotification().extras
                .getCharSequence("android.text").toString().contains("外接同传运行中"));
    }

    @Test
    public void outputTrackChoosesSubtitlesOrVoiceAndRefusesPassThroughWithoutAConnection() throws Exception {
        // Each ActionClickListener code below picks an output track before the next start; the
        // confirmed output_mode and trackState.mode must agree, text with 2 and audio with 1.
        chooseStream();
        new ActionClickListener(activity, 22).onClick(null);
        startAndConfirm();
        assertEquals("text", configuration().optString("output_mode"));
        assertEquals(2, activity.sessionService.trackState.mode);
        // Stopping between runs makes the next start open a new session whose configuration
        // reflects the new choice.
        stop();
        new ActionClickListener(activity, 21).onClick(null);
        startAndConfirm();
        assertEquals("audio", configuration().optString("output_mode"));
        assertEquals(1, activity.sessionService.trackState.mode);
        stop();
        // This third choice needs a configured live connection, and this test saved no stream URL,
        // so confirming it shows a refusal on the page and the track stays at 1.
        new ActionClickListener(activity, 23).onClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.screenText(activity.getWindow().getDecorView()).contains("原声直通需要已配置的直播连接"));
        assertEquals(1, activity.sessionService.trackState.mode);
    }

    @Test
    public void audienceLanguageFromTheSearchableSheetIsTheSessionsTarget() throws Exception {
        chooseStream();
        new MainActivityClickListener(activity, 18).onClick(null);
        AppHost.idle();
        View sheet = activity.dialog.getWindow().getDecorView();
        ((EditText) first(sheet, EditText.class)).setText("日");
        AppHost.idle();
        // Typing into the sheet's search field filtered the list, so an entry that does not match
        // must be gone.
        assertEquals(null, AppHost.find(sheet, "英语"));
        click("日语");
        // Choosing a language closes the sheet, and the choice reaches the server as
        // target_language.
        assertFalse(activity.dialog.isShowing());
        startAndConfirm();
        assertEquals("ja", configuration().optString("target_language"));
    }

    @Test
    public void routeAndVoiceChosenFromTheCatalogAreTheSessionsVoice() throws Exception {
        chooseStream();
        openRouteSheet();
        // Picking a route stores its id in the start settings. The sheet is opened again to pick a
        // voice, which is stored and then sent with the start.
        click("标准线路 · 可选音色 3");
        assertEquals("std-tts", activity.sessionService.easyStartSettings().optString("route_id"));
        openRouteSheet();
        click("男声 · 沉稳");
        assertEquals("Ethan", activity.sessionService.easyStartSettings().optString("voice"));
        startAndConfirm();
        assertEquals("Ethan", configuration().optString("voice"));
    }

    @Test
    public void subtitleOverlayAndCostCapAreSavedAndApplied() throws Exception {
        chooseStream();
        // Opens the subtitle overlay sheet; the chosen size and position reach externalOutput only
        // on saving, with subtitles turned on.
        new ActionClickListener(activity, 24).onClick(null);
        AppHost.idle();
        click("大字 48");
        click("画面顶部");
        click("保存");
        assertEquals(48, activity.sessionService.externalOutput.subtitleSize);
        assertEquals("top", activity.sessionService.externalOutput.subtitlePosition);
        assertTrue(activity.sessionService.externalOutput.subtitlesEnabled);
        // Opens the cost-cap sheet. A cap of 5 yuan is stored as 5 × 1,000,000 = 5000000
        // micro-units, and the cost confirmation quotes the same cap.
        new ActionClickListener(activity, 25).onClick(null);
        AppHost.idle();
        ((EditText) first(activity.dialog.getWindow().getDecorView(), EditText.class)).setText("5");
        click("保存");
        // Started by hand rather than through startAndConfirm, so the confirmation's message can
        // be read before accepting it.
        new MainActivityClickListener(activity, 19).onClick(null);
        h.awaitDialog();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("本场最多扣 ¥5，"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.await("hosted translation running", () -> activity.sessionState.translating);
        assertEquals("5000000", activity.budgetMicro);
    }

    @Test
    public void pushStatesReachTheStatusLineWhileTheTranslationGoesOn() throws Exception {
        RtmpServer ingest = new RtmpServer("live_9_key");
        // Started before the stream URL is entered, because the URL saved below points at this
        // server.
        ingest.start(0);
        try {
            shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
            new ActionClickListener(activity, 26).onClick(null);
            AppHost.idle();
            activity.streamUrlInput.setText(ingest.url("live", "live_9_key"));
            activity.saveStreamEntryButton.performClick();
            // The save finishes asynchronously, so the test waits until the session config holds a
            // non-empty streamUrl.
            h.await("stream URL stored", () -> !activity.getSessionConfig().optString("streamUrl").isEmpty());
            chooseStream();
            startAndConfirm();
            h.await("listening", () -> "LISTENING".equals(activity.sessionState.state));
            activity.previewSurface = null; // Robolectric's SurfaceView holder has no Surface
            push();
            // The first push connects and the status text reports it; pressing the push button
            // again ends that push.
            h.await("connected told", () -> "直播已连接，仅发送翻译后的声音".equals(activity.sessionService.status.message));
            activity.pushStreamButton.performClick(); // 结束推流
            h.await("push ended", () -> !activity.sessionState.streaming);
            // With the handshake refused, the second push fails and its message is shown, while
            // the hosted translation keeps running.
            ingest.refuseHandshake = true;
            push();
            h.await("the refusal told", () -> "直播连接失败，请检查网络和推流设置后重新手动开始。".equals(activity.sessionService.status.message));
            assertTrue(activity.sessionState.translating);
        } finally {
            // Stopping in finally frees the server even when an await fails.
            ingest.stop();
        }
    }

    /** LIVE's push button, confirmed. */
    void push() throws Exception {
        // The dialog shown before the tap is remembered so the wait needs a new one; otherwise an
        // earlier push's confirmation would satisfy it at once.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.pushStreamButton.performClick();
        h.await("push confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The route and voice sheet (ACL 27), filled from the hosted catalog. */
    void openRouteSheet() throws Exception {
        new ActionClickListener(activity, 27).onClick(null);
        // Waits for a voice entry as well as an open dialog, since the sheet's content comes from
        // the catalog and may arrive after the dialog shows.
        h.await("the route and voice sheet", () -> activity.dialog != null && activity.dialog.isShowing()
                && AppHost.find(activity.dialog.getWindow().getDecorView(), "男声 · 沉稳") != null);
    }

    /** Start options: local push ("stream"), then back to the LIVE page. */
    void chooseStream() throws Exception {
        // Opens the start options and picks option 2, then returns to LIVE and waits for the
        // account to settle so later steps begin from an idle page.
        new MainActivityClickListener(activity, 17).onClick(null);
        AppHost.idle();
        new MainMenuClickListener(activity, 2).onClick(null);
        activity.navigateTo(ScreenRoute.LIVE);
        h.await("idle account", () -> !activity.sessionState.accountBusy);
    }

    /**
     * Goes to LIVE, waits for the account to be idle, presses start, accepts the cost confirmation
     * and returns once translation runs.
     */
    void startAndConfirm() throws Exception {
        activity.navigateTo(ScreenRoute.LIVE);
        h.await("idle account", () -> !activity.sessionState.accountBusy);
        new MainActivityClickListener(activity, 19).onClick(null);
        h.awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.await("hosted translation running", () -> activity.sessionState.translating);
    }

    void stop() throws Exception {
        new MainActivityClickListener(activity, 19).onClick(null);
        // Waits for the in-flight request too, so a following start does not overlap the stop.
        h.await("stopped", () -> !activity.sessionState.translating && !activity.requestInFlight);
    }

    /** The configuration of the running hosted session, as the server confirmed it. */
    JSONObject configuration() throws Exception {
        // The session object is set asynchronously after the start, so its type is awaited before
        // the cast.
        h.await("the hosted session", () -> activity.sessionService.translationSession instanceof HostedTranslationSession);
        return ((HostedTranslationSession) activity.sessionService.translationSession).config.configuration;
    }

    /** Taps the shown view (in the open sheet, else on the page) whose text is TEXT. */
    void click(String text) {
        // The open dialog is searched instead of the page, so a view behind the dialog is not
        // tapped.
        View root = activity.dialog != null && activity.dialog.isShowing()
                ? activity.dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = AppHost.find(root, text);
        // A missing view fails with the whole screen text in the message, which shows which label
        // was expected and what was there.
        assertTrue(text + " not shown:\n" + AppHost.screenText(root), view != null);
        view.performClick();
        // Idling after the tap runs the work the click posted before the next step checks its
        // effects.
        AppHost.idle();
    }

    /**
     * Depth-first, pre-order search: the view itself is tested first, then each child in order;
     * null when no view in the tree is of TYPE.
     */
    static View first(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Robolectric's AudioTrack, plus the platform's answer to a preferred sink: the route is taken. */
    @Implements(AudioTrack.class)
    public static class RoutableAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected boolean native_setOutputDevice(int deviceId) {
            // Reporting success for any device id makes a preferred sink count as the route taken.
            return true;
        }
    }

    /** A device as the audio manager lists it, with the id and role (1 the built-in mic, 2 a sink of TYPE) Android gives it. */
    static AudioDeviceInfo device(int type, int id, int role) {
        // The builder sets only the type; the port's handle id and role are written by reflection,
        // so getId() returns ID, as the routing assertion checks.
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(info, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mRole", role);
        if (role == 1) {
            ReflectionHelpers.setField(port, "mType", 0x80000004); // the builder maps output types only: DEVICE_IN_BUILTIN_MIC
        }
        return info;
    }
}
