package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaCodec;

import com.dorneto.livetranslator.MainActivity;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import stubs.RtmpServer;

/**
 * Saving the RTMP(S) ingest URL on the LIVE_ENTRY page, the push from LIVE beside a running
 * hosted translation, and the RTMP client's own path against the ingest stand-in: the
 * camera's stream client connects and publishes, and the audio encoder's output reaches the server
 * as FLV audio messages.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPushTest {
    static final String PHONE = "13800138025";
    static final String PASSWORD = "secret123";
    static final String KEY = "live_4711_abc";

    final AppHost host = new AppHost();
    final RtmpServer ingest = new RtmpServer(KEY);
    final LateTone mic = new LateTone();
    MainActivity a;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ingest.stop();
        host.stop();
    }

    // ---- the ingest URL ----

    @Test
    public void saveIngestUrlOnLiveEntryPage() throws Exception {
        a = host.startAsDeveloper(PHONE, PASSWORD);
        new ActionClickListener(a, 26).onClick(null);
        AppHost.idle();
        assertEquals(ScreenRoute.LIVE_ENTRY, a.currentPage);
        String url = "rtmps://push.example.com:443/live/" + KEY;
        a.streamUrlInput.setText(url);
        a.saveStreamEntryButton.performClick();
        AppHost.await(a, "stream URL stored", () -> url.equals(a.getSessionConfig().optString("streamUrl")));
        assertEquals("", a.streamUrlInput.getText().toString());
        // Stored in the account's encrypted config file: the key appears in no file in plain.
        boolean[] scan = scanData(KEY);
        assertTrue(scan[0]);
        assertFalse(scan[1]);
    }

    @Test
    public void ingestUrlTheChecksRefuseIsNotStored() throws Exception {
        a = host.startAsDeveloper(PHONE, PASSWORD);
        new ActionClickListener(a, 26).onClick(null);
        AppHost.idle();
        // Nothing after the host: neither app nor stream key.
        a.streamUrlInput.setText("rtmp://push.example.com/");
        a.saveStreamEntryButton.performClick();
        AppHost.idle();
        assertNotNull(a.streamUrlInput.getError());
        assertEquals("", a.getSessionConfig().optString("streamUrl"));
    }

    // ---- the RTMP client against the ingest stand-in ----

    @Test
    public void cameraStreamClientPublishesAndSendsAudio() throws Exception {
        a = host.start();
        ingest.start(0);
        Camera camera = liveCamera();
        camera.audio.output = camera.client.dispatcher;
        camera.client.connect(ingest.url("live", KEY));
        assertTrue("publish", RtmpServer.await(() -> camera.client.streaming, 10000));
        assertEquals(KEY, ingest.publishedStream());
        assertEquals("live", ingest.connectedApp());
        // AAC frames as the encoder hands them on, one per 20 ms, until the server has the
        // sequence header and three frames (frames before the sender starts are dropped).
        for (int i = 0; i < 500 && ingest.audioMessages() < 4; i++) {
            ByteBuffer aac = ByteBuffer.wrap(new byte[]{0x21, 0x10, 0x05, (byte) i});
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, 4, 1_000_000L + i * 20_000L, 0);
            camera.audio.writeOutput(aac, info);
            Thread.sleep(20);
        }
        assertTrue("audio", ingest.audioMessages() >= 4);
        // The AAC sequence header (AudioSpecificConfig: LC, 24 kHz, mono), then raw frames.
        byte[] config = ingest.audioBodies().get(0);
        assertEquals(0xAF, config[0] & 0xFF);
        assertEquals(0, config[1]);
        assertEquals(0x13, config[2]);
        assertEquals(0x08, config[3]);
        byte[] frame = ingest.audioBodies().get(1);
        assertEquals(6, frame.length);
        assertEquals(1, frame[1]);
        assertEquals(0x21, frame[2]);
        // onMetaData went out before the first frame.
        assertEquals(1, ingest.metaData().size());
        assertEquals(24000.0, ingest.metaData().get(0).get("audiosamplerate"));
        camera.client.disconnect();
    }

    @Test
    public void publishesOverRtmps() throws Exception {
        a = host.start();
        ingest.startTls(0);
        Camera camera = liveCamera();
        camera.client.connect(ingest.url("live", KEY));
        assertTrue("publish", RtmpServer.await(() -> camera.client.streaming, 10000));
        assertEquals(KEY, ingest.publishedStream());
        camera.client.disconnect();
    }

    /** The failed connection (status 0) ends the live session through finishStop. */
    @Test
    public void refusedHandshakeEndsTheLiveSession() throws Exception {
        a = host.start();
        ingest.refuseHandshake = true;
        ingest.start(0);
        Camera camera = liveCamera();
        camera.client.connect(ingest.url("live", KEY));
        LiveStreamController live = a.sessionService.externalOutput;
        AppHost.await(a, "session ended", () -> live.streamer == null);
        assertFalse(live.live);
        assertFalse(camera.client.streaming);
    }

    /** A publish under a key the server does not know is turned down (status 4) and ends the session. */
    @Test
    public void publishWithUnknownKeyIsRejected() throws Exception {
        a = host.start();
        ingest.start(0);
        Camera camera = liveCamera();
        camera.client.connect(ingest.url("live", "wrong_key"));
        LiveStreamController live = a.sessionService.externalOutput;
        AppHost.await(a, "session ended", () -> live.streamer == null);
        assertTrue(ingest.commands().contains("publish"));
        assertFalse(camera.client.streaming);
        assertEquals(null, ingest.publishedStream());
    }

    /**
     * A camera that can't start (this host has none) is reported, not left as a blank preview;
     * once stopPreview has stopped the camera, the next preview starts it again.
     */
    @Test
    public void aCameraThatCannotStartIsReportedEachTimeItIsStarted() throws Exception {
        a = host.start();
        Camera camera = liveCamera();
        String unavailable = "摄像头不可用，请检查权限及其他应用占用。";
        camera.startPreview(new android.view.Surface(new android.graphics.SurfaceTexture(0)), 640, 360);
        AppHost.await(a, "camera error", () -> unavailable.equals(a.sessionService.status.message));
        camera.stopPreview(true);
        a.sessionService.status.message = "";
        camera.startPreview(new android.view.Surface(new android.graphics.SurfaceTexture(0)), 640, 360);
        AppHost.await(a, "camera error again", () -> unavailable.equals(a.sessionService.status.message));
        camera.release();
    }

    /** Both tracks share one time base: a video frame 500 ms after the first audio frame goes out at 500 ms, not at 0. */
    @Test
    public void videoStartingAfterAudioKeepsItsPlaceInTheStream() throws Exception {
        StreamClient client = new StreamClient(new DeferredPoster(null, 0));
        ParameterSetConfig config = new ParameterSetConfig(0);
        config.payload = java.util.Arrays.asList(ByteBuffer.wrap(new byte[]{0x67, 0x42, 0, 0x1f}), ByteBuffer.wrap(new byte[]{0x68, 1}));
        client.codecConfig = config;
        client.audioPackets(ByteBuffer.wrap(new byte[]{0x21, 0x10}), new FrameInfo(0, 2, 1_000_000L, false, 0));
        java.util.List<FlvPacket> video = client.videoPackets(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, 7}), new FrameInfo(0, 6, 1_500_000L, true, 0));
        assertEquals(500, video.get(1).timeStamp);
    }

    // ---- the push beside a running translation ----

    /**
     * With hosted translation running, LIVE's confirmed push button publishes to the saved
     * ingest URL. The stream's audio is the translated voice, silence until something is said,
     * and the sentence's translation is drawn into the subtitle overlay.
     */
    @Test
    public void pushCarriesTranslatedVoiceAndSubtitleOverlay() throws Exception {
        LiveStreamController live = startPushWhileTranslating();
        assertTrue(rawAudio().stream().allMatch(StreamPushTest::silent));
        mic.talk = true;
        AppHost.await(a, "translated voice in the push", () -> rawAudio().stream().anyMatch(f -> !silent(f)));
        AppHost.await(a, "subtitle overlay", () -> live.overlay.alpha == 1f && live.lastPublished.contains("segment 1"));
        assertTrue(a.sessionState.translatedText, live.lastPublished.equals(a.sessionState.translatedText));
        assertNotNull(live.overlay.image.delegate);
    }

    /**
     * Stopping the translation leaves the picture going, as the stop message tells the user
     * (the voice falls silent); the push button, which then reads 结束推流, ends the push.
     */
    @Test
    public void pushOutlivesTheTranslationUntilEndedByItsButton() throws Exception {
        LiveStreamController live = startPushWhileTranslating();
        new MainActivityClickListener(a, 19).onClick(null);
        AppHost.await(a, "translation stopped", () -> !a.sessionState.translating);
        assertTrue(a.sessionState.streaming);
        assertEquals(1, ingest.openConnections());
        assertEquals("结束推流", a.pushStreamButton.getText().toString());
        a.pushStreamButton.performClick();
        AppHost.await(a, "push ended", () -> !a.sessionState.streaming && live.streamer == null);
        assertTrue(RtmpServer.await(() -> ingest.openConnections() == 0, 5000));
    }

    /** The ingest dropping the push ends it: the app no longer counts it as streaming. */
    @Test
    public void aDroppedPushEndsTheStreaming() throws Exception {
        LiveStreamController live = startPushWhileTranslating();
        ingest.stop();
        AppHost.await(a, "push ended", () -> live.streamer == null && !a.sessionState.streaming);
        assertEquals("直播连接已断开，请重新手动开始。", a.sessionState.message);
        assertEquals("开始推流", a.pushStreamButton.getText().toString());
        assertTrue(a.sessionState.translating);
    }

    /**
     * Logs in, saves the ingest URL, starts hosted translation in "stream" mode with a confirmed
     * quote, then pushes from LIVE (MAC 20, confirmed) once the translation listens.
     */
    LiveStreamController startPushWhileTranslating() throws Exception {
        ShadowAudioRecord.setSource(mic);
        a = host.startAsDeveloper(PHONE, PASSWORD);
        host.server.setMembershipActive(PHONE, 30);
        host.server.creditWallet(PHONE, "50000000");
        shadowOf(a.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.POST_NOTIFICATIONS", "android.permission.CAMERA");
        ingest.start(0);
        new ActionClickListener(a, 26).onClick(null);
        AppHost.idle();
        a.streamUrlInput.setText(ingest.url("live", KEY));
        a.saveStreamEntryButton.performClick();
        AppHost.await(a, "stream URL stored", () -> !a.getSessionConfig().optString("streamUrl").isEmpty());
        a.navigateTo(ScreenRoute.LIVE);
        AppHost.await(a, "idle account", () -> !a.sessionState.accountBusy);
        new MainActivityClickListener(a, 19).onClick(null);
        AppHost.idle();
        new MainMenuClickListener(a, 2).onClick(null); // "stream"
        a.navigateTo(ScreenRoute.LIVE);
        AppHost.await(a, "idle account", () -> !a.sessionState.accountBusy);
        new MainActivityClickListener(a, 19).onClick(null);
        AlertDialog quote = awaitDialog(null);
        quote.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(a, "listening", () -> a.sessionState.translating && "LISTENING".equals(a.sessionState.state));
        // Robolectric's SurfaceView holder has no Surface, so the push runs without the preview.
        a.previewSurface = null;
        a.pushStreamButton.performClick();
        awaitDialog(quote).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LiveStreamController live = a.sessionService.externalOutput;
        AppHost.await(a, "publishing", () -> live.streamer != null && live.streamer.client.streaming);
        assertEquals(KEY, ingest.publishedStream());
        assertTrue(a.sessionState.streaming);
        return live;
    }

    AlertDialog awaitDialog(AlertDialog previous) {
        AppHost.await(a, "dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The AAC raw frames received (the codec stand-in passes the PCM through). */
    java.util.List<byte[]> rawAudio() {
        java.util.List<byte[]> frames = new java.util.ArrayList<>();
        for (byte[] body : ingest.audioBodies()) {
            if (body.length > 2 && body[1] == 1) frames.add(body);
        }
        return frames;
    }

    static boolean silent(byte[] frame) {
        for (int i = 2; i < frame.length; i++) {
            if (frame[i] != 0) return false;
        }
        return true;
    }

    /** A microphone that gives silence, at real-time pace, until talk is set, then a second of tone. */
    static final class LateTone implements ShadowAudioRecord.AudioRecordSource {
        final HostedTranslationTest.ToneSource tone = new HostedTranslationTest.ToneSource();
        final java.util.Random hiss = new java.util.Random(5);
        volatile boolean talk;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            if (talk) return tone.readInByteArray(data, offset, size, blocking);
            for (int i = 0; i + 1 < size; i += 2) {
                int v = hiss.nextInt(7) - 3; // a faint hiss: exact digital silence counts as a dead microphone
                data[offset + i] = (byte) v;
                data[offset + i + 1] = (byte) (v >> 8);
            }
            try { Thread.sleep(size / 32); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return size & ~1;
        }
    }

    /** The camera stream as LiveStreamController.startStream sets it up, minus the camera and codecs. */
    Camera liveCamera() throws Exception {
        LiveStreamController live = a.sessionService.externalOutput;
        long generation = live.generation + 1;
        live.generation = generation;
        live.channelSession = new CancellableWorker(new ConnectionIdConsumer(live, generation), new DeferredPoster(live, generation));
        Camera camera = new Camera(live.appContext, new DeferredPoster(live, generation),
                new CameraPreviewConfigurator(live.appContext), live.channelSession);
        camera.configurator.camera.listener = new DeferredPoster(live, generation);
        live.streamer = camera;
        live.live = true;
        return camera;
    }

    /** Whether a config vault file exists under the app's data directory, and whether any file there holds TEXT. */
    boolean[] scanData(String text) throws Exception {
        boolean[] found = new boolean[2];
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(new java.io.File(a.getApplicationInfo().dataDir).toPath())) {
            files.filter(java.nio.file.Files::isRegularFile).forEach(f -> {
                try {
                    if (f.getFileName().toString().startsWith("config-")) found[0] = true;
                    if (new String(java.nio.file.Files.readAllBytes(f), java.nio.charset.StandardCharsets.ISO_8859_1).contains(text)) found[1] = true;
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
        return found;
    }
}
