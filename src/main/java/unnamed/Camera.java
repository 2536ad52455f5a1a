/*
 * Wires one camera-to-stream pipeline. The constructor fixes the stream metadata and builds the
 * stream client and renderer. startPreview and startStream both go through startCamera, so the GL
 * thread and camera are brought up once and reused. release tears the whole chain down. The
 * previewing and streaming flags record what is attached, so the screen preview can be attached
 * and detached while the renderer keeps feeding the video encoder.
 */
package unnamed;

import android.content.Context;
import android.view.Surface;

/**
 * One camera stream: the camera draws into the renderer, the renderer into the screen preview
 * and the video encoder, the paced translated audio from worker goes to the audio encoder, and
 * both encoders feed the stream client.
 */
public final class Camera {
    /**
     * These values are used twice, in the metadata the stream client sends and in prepareVideo and
     * prepareAudio, so both sides agree: 1280x720 at 30 fps, 2,500,000 bit/s video and 64,000
     * bit/s audio.
     */
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    public static final int FPS = 30;
    public static final int VIDEO_BITRATE = 2_500_000;
    public static final int AUDIO_BITRATE = 64_000;

    public final Context context;
    public final DeferredPoster callback;
    public final CameraPreviewConfigurator configurator;
    public final CancellableWorker worker;
    public final StreamClient client;
    public final RenderSession renderer;
    public final VideoEncoder primaryEncoder = new VideoEncoder("video encoder");
    public final VideoEncoder secondaryEncoder = new VideoEncoder("secondary video encoder");
    public final AudioEncoder audio = new AudioEncoder();
    public boolean previewing;
    public boolean streaming;

    public Camera(Context context, DeferredPoster callback, CameraPreviewConfigurator configurator, CancellableWorker worker) {
        this.context = context;
        this.callback = callback;
        this.configurator = configurator;
        this.worker = worker;
        this.client = new StreamClient(callback);
        // The metadata is filled in here, before any connect, so the stream settings are in place
        // by the time startStream calls client.connect.
        StreamClient.Metadata metadata = client.metadata;
        metadata.width = WIDTH;
        metadata.height = HEIGHT;
        metadata.fps = FPS;
        metadata.videoBitrate = VIDEO_BITRATE;
        metadata.sampleRate = AudioEncoder.SAMPLE_RATE;
        metadata.audioBitrate = AUDIO_BITRATE;
        this.renderer = new RenderSession(context);
        primaryEncoder.configurator = new DecoderConfigurator(this, 2);
    }

    public VideoEncoder primaryVideoEncoder() {
        return primaryEncoder;
    }

    public VideoEncoder secondaryVideoEncoder() {
        return secondaryEncoder;
    }

    public AudioEncoder audioEncoder() {
        return audio;
    }

    /** Where the paced PCM frames go. */
    public ResultCallback getResultListener() {
        return audio;
    }

    public boolean prepareVideo() {
        return primaryEncoder.prepareVideo(WIDTH, HEIGHT, FPS, VIDEO_BITRATE);
    }

    public boolean prepareAudio() {
        return audio.prepareAudio(AUDIO_BITRATE);
    }

    /**
     * Starts the GL thread and the camera once; later calls find them running, and start the
     * camera again only when stopPreview stopped it.
     */
    private void startCamera() {
        // A running renderer means startCamera already ran once. Only the camera itself may need
        // reopening, after stopPreview(true) or release set its closed flag.
        if (renderer.running.get()) {
            if (configurator.camera.closed) {
                configurator.camera.closed = false;
                configurator.configure(renderer.renderer.getSurfaceTexture());
            }
            return;
        }
        // The preview size is set before configure, and configure is given the renderer's
        // SurfaceTexture, so the camera draws into the renderer at the stream resolution.
        renderer.start(WIDTH, HEIGHT);
        configurator.previewWidth = WIDTH;
        configurator.previewHeight = HEIGHT;
        configurator.configure(renderer.renderer.getSurfaceTexture());
    }

    public void startPreview(Surface surface, int width, int height) {
        // The camera must be running before the preview surface is attached to the renderer.
        startCamera();
        renderer.attachPreview(surface, width, height);
        previewing = true;
    }

    /** The preview surface is gone: stop drawing to it, keep streaming. */
    public void setActive(boolean active) {
        // setActive(true) does nothing; a preview is attached again only through startPreview.
        if (!active && previewing) {
            renderer.detachPreview();
            previewing = false;
        }
    }

    /**
     * With stopCamera false the camera keeps drawing into the renderer, so a stream in progress
     * continues without the preview.
     */
    public void stopPreview(boolean stopCamera) {
        if (previewing) {
            renderer.detachPreview();
            previewing = false;
        }
        if (stopCamera) {
            configurator.camera.stop();
        }
    }

    public void startStream(String url) {
        startCamera();
        // Both encoders get the dispatcher as output before they start, so their first encoded
        // frames already reach the stream client.
        FrameDispatcher dispatcher = client.dispatcher;
        primaryEncoder.output = dispatcher;
        audio.output = dispatcher;
        primaryEncoder.start();
        // The renderer starts drawing into the video encoder's input surface only after the
        // encoder has been started.
        renderer.attachOutput(primaryEncoder.inputSurface);
        audio.start();
        // The worker paces audio into a kind 0 DecoderConfigurator. CancellableWorker.start
        // returns early when its worker is already running, so a second startStream does not add a
        // second audio thread.
        worker.start(new DecoderConfigurator(this, 0));
        // Connecting comes last, once the video and audio sources are producing.
        client.connect(url);
        streaming = true;
    }

    public void release() {
        // The client is disconnected first, and only then are the encoders that write to it
        // stopped, followed by the camera and the GL renderer.
        streaming = false;
        client.disconnect();
        audio.stop();
        primaryEncoder.stop();
        secondaryEncoder.stop();
        configurator.camera.stop();
        renderer.close();
        previewing = false;
    }
}
