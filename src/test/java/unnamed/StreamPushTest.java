package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import com.dorneto.livetranslator.MainActivity;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RtmpServer;

/**
 * Job 25 (saving the RTMP(S) ingest URL on the LIVE_ENTRY page) and the RTMP client's own path
 * against the ingest stand-in: the camera's stream client connects and publishes, and the audio
 * encoder's output reaches the server as FLV audio messages.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPushTest {
    static final String PHONE = "13800138025";
    static final String PASSWORD = "secret123";
    static final String KEY = "live_4711_abc";

    final AppHost host = new AppHost();
    final RtmpServer ingest = new RtmpServer(KEY);
    MainActivity a;

    @After
    public void tearDown() {
        ingest.stop();
        host.stop();
    }

    // ---- job 25 ----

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

    /** The camera stream as LiveStreamController.startStream sets it up, minus the camera and codecs. */
    Camera liveCamera() throws Exception {
        LiveStreamController live = a.sessionService.externalOutput;
        long generation = live.generation + 1;
        live.generation = generation;
        live.channelSession = new CancellableWorker(new ConnectionIdConsumer(live, generation), new DeferredPoster(live, generation));
        Camera camera = new Camera(live.appContext, new DeferredPoster(live, generation),
                new CameraPreviewConfigurator(live.appContext), live.channelSession);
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
