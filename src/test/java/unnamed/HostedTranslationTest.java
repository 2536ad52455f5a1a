/*
 * Drives MainActivity through hosted translation against the AppHost's test server. It covers a
 * confirmed start, cancelling, the trial limit, budget, quote, admission and membership refusals,
 * lease grace, the notification stop, microphone recovery and a lost start answer. Each test
 * begins in logIn, which starts the app, registers and funds an account and opens the LIVE page,
 * and ends in tearDown. openQuote presses start and picks a start option, awaitDialog waits for
 * the cost confirmation, and await polls a condition while idling the main looper, failing with
 * the session status on timeout. ToneSource and MutedSource feed the shadow microphone at
 * real-time pace.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** Hosted translation with a confirmed quote, started and stopped from the LIVE page. */
@RunWith(RobolectricTestRunner.class)
public class HostedTranslationTest {
    /**
     * Every test, including those of HostedOptionsTest through logIn, registers and logs in this
     * one account.
     */
    static final String PHONE = "13800000009";
    static final String PASSWORD = "hosted9pass";

    AppHost host;
    MainActivity activity;

    @Before
    public void logIn() throws Exception {
        host = new AppHost();
        activity = host.start();
        // The user has allowed the microphone and notifications.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.POST_NOTIFICATIONS");
        // The wallet credit is in micro-units: 50000000 is 50 yuan, the balance the trial-cap test
        // compares against. Membership is made active before login.
        host.register(PHONE, PASSWORD);
        host.server.setMembershipActive(PHONE, 30);
        host.server.creditWallet(PHONE, "50000000");
        activity.sessionService.login(host.server.baseUrl(), PHONE, PASSWORD);
        // sessionState can still be null right after the activity starts, so it is checked before
        // loggedIn.
        await("login", () -> activity.sessionState != null && activity.sessionState.loggedIn);
        activity.navigateTo(ScreenRoute.LIVE);
        await("idle account", () -> !activity.sessionState.accountBusy);
    }

    @After
    public void tearDown() {
        // The microphone source is set through a static call, so it is cleared before the host
        // stops to keep it out of the next test.
        ShadowAudioRecord.clearSource();
        host.stop();
    }

    @Test
    public void confirmedQuoteStartsHostedTranslationThatShowsTextAndStopsByHand() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource());
        openQuote(2); // "stream" (local push)
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("hosted translation running", () -> activity.sessionState.translating);
        await("translated text on the LIVE page", () -> activity.sessionState.translatedText != null
                && activity.sessionState.translatedText.contains("segment"));
        // The translated text must also be on screen, not only in the session state.
        assertTrue(AppHost.screenText(activity.getWindow().getDecorView()).contains(activity.sessionState.translatedText));
        // Pressed while translating, the start button stops the session.
        new MainActivityClickListener(activity, 19).onClick(null);
        await("stopped", () -> !activity.sessionState.translating);
    }

    @Test
    public void cancelledConfirmationStartsNothingAndLetsTheUserAskAgain() throws Exception {
        openQuote(2);
        AlertDialog first = awaitDialog();
        // Cancelling must leave nothing running and no request pending, so the same button can ask
        // again.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(activity.sessionState.translating);
        assertFalse(activity.requestInFlight);
        new MainActivityClickListener(activity, 19).onClick(null);
        // The new confirmation must be a different dialog instance from the cancelled one.
        await("a fresh cost confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != first
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.sessionState.translating);
    }

    @Test
    public void trialStopsItselfAfterThirtySeconds() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource());
        openQuote(0); // "trial": subtitles only, at most 30 s
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("trial running", () -> activity.sessionState.translating);
        // idleFor advances Robolectric's main-looper clock: 29 s is within the 30 s trial limit,
        // and 2 s more makes 31 s, past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(activity.sessionState.translating);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await("trial stopped", () -> !activity.sessionState.translating);
        String message = activity.sessionService.status.message;
        assertTrue(message, message.contains("去开播") || message.contains("试讲已结束"));
    }

    @Test
    public void budgetUnderTheOpeningCostIsRefusedBeforeAnyConfirmation() throws Exception {
        // One micro-unit is below the opening cost, so the refusal must come before any
        // confirmation is offered.
        assertTrue(activity.updateSessionSetting("1", "budget_micro")); // a 0.000001 yuan cap
        openQuote(2);
        await("the refusal", () -> "ERROR".equals(activity.sessionService.status.state));
        assertTrue(activity.sessionService.status.message, activity.sessionService.status.message.contains("低于开播所需"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no dialog is showing or the one shown is not the cost confirmation with its
        // start label.
        assertTrue(shown == null || !shown.isShowing() || !shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("开始"));
        assertFalse(activity.sessionState.translating);
    }

    @Test
    public void expiredQuoteIsNeverConfirmedAndOneThatLapsesOnTheDialogIsFetchedAgain() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource());
        // A negative lifetime makes every quote already expired when it arrives, so none may be
        // offered for confirmation.
        host.server.setQuoteLifetime(Duration.ofSeconds(-1));
        openQuote(2);
        await("the expired-quote refusal", () -> AppHost.screenText(activity.getWindow().getDecorView()).contains("网络不稳，请再点一次"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown == null || !shown.isShowing());
        assertFalse(activity.sessionState.translating);
        // A quote that lapses while the cost confirmation is open is fetched once more.
        host.server.setQuoteLifetime(Duration.ofSeconds(4));
        AppHost.find(activity.getWindow().getDecorView(), "重试").performClick();
        AlertDialog first = awaitDialog();
        // A real sleep of 4.5 s outlasts the 4 s quote lifetime while the confirmation stays open.
        Thread.sleep(4500);
        // Accepting the lapsed quote must fetch a new quote and show a new confirmation instead of
        // starting.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("a fresh cost confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != first
                && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.sessionState.translating);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("hosted translation running", () -> activity.sessionState.translating);
    }

    @Test
    public void busyAdmissionAndEndedMembershipRefuseTheStart() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource());
        // With admission BUSY the refusal comes before any confirmation.
        host.server.setHostedAdmission("BUSY");
        openQuote(2);
        await("the busy refusal", () -> AppHost.screenText(activity.getWindow().getDecorView()).contains("线路忙"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown == null || !shown.isShowing());
        assertFalse(activity.sessionState.translating);
        host.server.setHostedAdmission("OPEN");
        // Admission is open again but the membership has ended, so this time the confirmation
        // appears and the refusal follows its acceptance.
        host.server.setMembershipActive(PHONE, 0);
        new MainActivityClickListener(activity, 19).onClick(null);
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the membership refusal", () -> AppHost.screenText(activity.getWindow().getDecorView()).contains("余额不够了")
                && !activity.sessionState.translating);
        assertTrue(activity.sessionService.status.message, activity.sessionService.status.message.contains("托管开始未完成"));
    }

    @Test
    public void leaseInGraceEndsTheSessionAtTheServersStopTime() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource());
        openQuote(2);
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("translated text", () -> activity.sessionState.translatedText != null
                && activity.sessionState.translatedText.contains("segment"));
        host.server.setMembershipActive(PHONE, 0); // ends now: the heartbeat answers GRACE until stop_at
        // Heartbeats are spaced in real time, so this wait allows 25 s instead of the default 15
        // s.
        await("grace", () -> "会员已进入服务端宽限期".equals(activity.sessionService.status.message), 25000);
        assertTrue(activity.sessionState.translating);
        // stop_at is two minutes after the membership ended, at most one heartbeat (10 s) before the GRACE answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(105));
        // Worked numbers: GRACE arrives 0 to 10 s after the membership ended and stop_at is 120 s
        // after it, so the stop lies 110 to 120 s ahead. 105 s is before it, and 125 s in all is
        // after it.
        assertTrue(activity.sessionState.translating);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        await("stopped by the lease", () -> !activity.sessionState.translating);
    }

    @Test
    public void notificationStopEndsHostedTranslation() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource());
        openQuote(2);
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("hosted translation running", () -> activity.sessionState.translating);
        Notification shown = shadowOf(activity.sessionService).getLastForegroundNotification();
        // The first action of the foreground notification must be the stop-all action.
        Notification.Action stop = shown.actions[0];
        assertEquals("停止全部", stop.title.toString());
        // Robolectric only records the service start the intent makes; the loop below skips other
        // recorded starts until the STOP_ALL command.
        stop.actionIntent.send();
        // As Android does, the service gets the command the notification's intent carries.
        Intent command = shadowOf(activity.getApplication()).getNextStartedService();
        while (command != null && !"STOP_ALL".equals(command.getAction())) {
            command = shadowOf(activity.getApplication()).getNextStartedService();
        }
        assertEquals(SessionService.class.getName(), command.getComponent().getClassName());
        // The command is handed to the running service directly, which must stop translating and
        // leave the foreground.
        activity.sessionService.onStartCommand(command, 0, 1);
        await("stopped", () -> !activity.sessionState.translating);
        assertTrue(shadowOf(activity.sessionService).isForegroundStopped());
    }

    @Test
    public void microphoneThatFallsDigitallySilentIsRestarted() throws Exception {
        ShadowAudioRecord.setSource(new MutedSource());
        openQuote(2);
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("listening", () -> "LISTENING".equals(activity.sessionService.status.state));
        // The current AudioRecord is kept so a restart can be told by a different instance.
        android.media.AudioRecord first = activity.sessionService.audioRecord;
        // 3 s of samples that are all zero make a signal fault: the capture is started afresh.
        await("the microphone restarted", () -> activity.sessionService.micRetryCount == 1
                && activity.sessionService.audioRecord != first && "LISTENING".equals(activity.sessionService.status.state));
        assertTrue(activity.sessionState.translating);
    }

    @Test
    public void startWhoseAnswerWasLostLocksTheNextStart() throws Exception {
        ShadowAudioRecord.setSource(new ToneSource());
        host.server.loseNextHostedStartAnswer(); // the server makes the session, the answer is lost
        openQuote(2);
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the unconfirmed start", () -> !activity.sessionState.translating
                && activity.sessionService.status.message.contains("托管开始未完成"));
        // The start request is still open: a second confirmed start is refused on the spot, no session begun.
        new MainActivityClickListener(activity, 19).onClick(null);
        AlertDialog second = awaitDialog();
        // The session epoch before the second confirmation; it must be unchanged afterwards,
        // showing no session began.
        long epoch = activity.sessionService.sessionEpoch;
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(epoch, activity.sessionService.sessionEpoch);
        assertFalse(activity.sessionState.translating);
        // The page must show the same message the app maps START_REQUEST_CONFLICT to.
        assertTrue(AppHost.screenText(activity.getWindow().getDecorView())
                .contains(TranslationRouteUtils.errorMessageFor("START_REQUEST_CONFLICT")));
    }

    @Test
    public void trialQuoteIsCappedAtOneYuanWhateverTheWalletHolds() throws Exception {
        openQuote(0); // "trial"; the wallet holds 50 yuan and no budget is set
        AlertDialog shown = awaitDialog();
        // The trial cap is 1000000 micro-units, 1 yuan, even though the wallet holds 50000000.
        assertEquals("1000000", activity.budgetMicro);
        assertTrue(AppHost.screenText(activity.getWindow().getDecorView()).contains("本场最多扣 ¥1，"));
        // Cancelled so no trial starts.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** LIVE start button; no saved mode yet, so the start options open and option `kind` is chosen. */
    void openQuote(int kind) throws Exception {
        // This first press only opens the start options; after the option is chosen and LIVE is
        // shown again, the second press asks for a quote.
        new MainActivityClickListener(activity, 19).onClick(null);
        AppHost.idle();
        new MainMenuClickListener(activity, kind).onClick(null);
        activity.navigateTo(ScreenRoute.LIVE);
        await("idle account", () -> !activity.sessionState.accountBusy);
        new MainActivityClickListener(activity, 19).onClick(null);
    }

    AlertDialog awaitDialog() throws Exception {
        // Returns the latest dialog once one is showing; callers compare instances to tell a new
        // confirmation from an earlier one.
        await("cost confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void await(String what, BooleanSupplier done) throws InterruptedException {
        // Default timeout of 15 s.
        await(what, done, 15000);
    }

    void await(String what, BooleanSupplier done, long millis) throws InterruptedException {
        // Polls in wall-clock time: each pass idles the main looper so posted UI work runs, checks
        // the condition, then sleeps 20 ms so background threads such as network and audio can
        // progress.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppHost.idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // On timeout the failure lists the service status, account message and login flags to show
        // where the flow stopped.
        SessionState st = activity.sessionService.status;
        fail("timed out waiting for " + what + ": " + st.state + " / " + st.message + " / " + st.accountMessage
                + " / loggedIn " + st.loggedIn + " busy " + st.accountBusy);
    }

    /** 16 kHz PCM16: 1 s of a 440 Hz tone, then a quiet room (a faint hiss), delivered at real-time pace. */
    static final class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Fixed seed 9, so the hiss is the same in every run.
         */
        final java.util.Random hiss = new java.util.Random(9);
        /**
         * Sample counter kept across reads, so the tone lasts exactly the first 16000 samples, 1 s
         * at 16 kHz, of the whole stream.
         */
        long samples;

        short next() {
            // The tone peaks at ±8000; after it, nextInt(7) - 3 gives faint noise from -3 to 3, so
            // unlike MutedSource the samples are not all zero.
            return samples < 16000 ? (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 16000.0)) : (short) (hiss.nextInt(7) - 3);
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Rounded down to whole 16-bit samples, each written little-endian, low byte first.
            int n = size & ~1;
            for (int i = 0; i < n; i += 2, samples++) {
                short v = next();
                data[offset + i] = (byte) v;
                data[offset + i + 1] = (byte) (v >> 8);
            }
            // 16000 samples × 2 bytes = 32000 bytes per second, or 32 bytes per millisecond: a
            // 3200-byte read sleeps 100 ms, as long as the audio it delivers.
            try { Thread.sleep(n / 32); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return n;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, samples++) {
                data[offset + i] = next();
            }
            // At 16 samples per millisecond, a read of 1600 samples sleeps 100 ms.
            try { Thread.sleep(size / 16); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return size;
        }
    }

    /** A microphone muted to digital silence (every sample 0), at real-time pace. */
    static final class MutedSource implements ShadowAudioRecord.AudioRecordSource {
        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Every byte is zero, so every sample is digital silence; the sleep uses the same
            // 32-bytes-per-millisecond pace as ToneSource.
            java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
            try { Thread.sleep(size / 32); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            // An odd size returns one byte less, so only whole samples are reported.
            return size & ~1;
        }
    }
}
