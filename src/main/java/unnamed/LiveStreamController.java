/*
 * Runs one live session at a time: either a camera stream pushed to an RTMP or RTMPS address, or
 * an audio-only output between two chosen devices. It routes translated audio, text and subtitles
 * into whichever session is open. Starting a session and every stopAll both increment generation,
 * and callbacks built for a session carry the value current at its start, which updatePreviewSize
 * compares so that preview callbacks from an earlier session do nothing. While audioSession is
 * set, feedAudio, submitText, sendFrame, getSubtitle and isPlaybackPending use it, and otherwise
 * they use the stream's channel worker. Lifecycle methods must run on the main thread, the data
 * methods read the volatile fields and take each session's lock themselves, and failed starts,
 * stopAndReport and finishStop all tear down through stopAll.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Surface;
import android.view.SurfaceView;

import com.dorneto.livetranslator.SessionService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class LiveStreamController {
    public final Context appContext;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CallbackAdapter uiSink;
    /**
     * Cleared together with the other subtitle state by stopAll and resetPlayback.
     */
    public final LinkedHashMap<String, String> pendingSubtitles = new LinkedHashMap<>();
    /**
     * Volatile because feedAudio, submitText, sendFrame, isPlaybackPending and checkRoutedDevice
     * read it without the main-thread check; it is set just before a session's start call and
     * cleared by stopAll.
     */
    public volatile boolean live;
    /**
     * Session counter raised by startStream after address validation, by startAudio and by
     * stopAll; a value captured at start stops matching once that session is stopped or replaced.
     */
    public long generation;
    /**
     * Only emptied here; publishSubtitle reads whether it is empty to tell the service a subtitle
     * was showing when rendering fails.
     */
    public String lastSubtitle = "";
    /**
     * Text currently drawn on the overlay, so asking for the same text again skips the redraw;
     * emptied whenever the overlay is hidden.
     */
    public String lastPublished = "";
    /**
     * Latest trimmed subtitle request, or empty when it exceeded 2048 characters; recorded even
     * when nothing can be drawn.
     */
    public String pendingText = "";
    public SurfaceView previewView;
    public PreviewSurfaceCallback previewCallback;
    public Camera streamer;
    /**
     * Audio-only session, set by startAudio and nulled by stopAll; while it is set the data
     * methods ignore channelSession.
     */
    public volatile TranslationAudioOutput audioSession;
    public volatile CancellableWorker channelSession;
    /**
     * Subtitle layer registered with the renderer; publishSubtitle draws into it and hides it with
     * alpha 0.
     */
    public RenderPass overlay;
    public boolean subtitlesEnabled = true;
    /**
     * Passed to TextPaint.setTextSize, so it is in pixels.
     */
    public int subtitleSize = 36;
    /**
     * Only "top" places the overlay at the top; any other value puts it at the bottom.
     */
    public String subtitlePosition = "bottom";
    /**
     * Copied into a queue's evictOldest flag when a session starts, so a change takes effect with
     * the next session.
     */
    public boolean debugEnabled;
    /**
     * When true, lifecycle calls return early and errors are no longer passed to uiSink.
     */
    public boolean released;

    public LiveStreamController(SessionService service, CallbackAdapter sink) {
        appContext = service.getApplicationContext();
        uiSink = sink;
    }

    /**
     * Posts task to the main thread inside a TimedSessionTask that carries the session generation,
     * value and the constant 3.
     */
    public static void postForSession(LiveStreamController controller, long sessionGeneration, long value,
            Runnable task) {
        controller.mainHandler.post(new TimedSessionTask(controller, sessionGeneration, value, task, 3));
    }

    /**
     * Reports through ErrorLogger.illegalState when the caller is not on the main looper.
     */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            ErrorLogger.illegalState("直播生命周期操作必须在主线程执行");
    }

    /**
     * Swaps the preview target: the old view and its callback are detached first, a failure to
     * stop the old preview is reported but does not abort, and a null view leaves no preview
     * attached.
     */
    public final void attachPreview(SurfaceView surfaceView) {
        assertMainThread();
        if (released) return;
        assertMainThread();
        if (!detachPreview() && !released) uiSink.onError("摄像头预览未正常关闭，请检查直播状态。");
        if (surfaceView == null) return;
        previewView = surfaceView;
        long currentGeneration = generation;
        // The callback is tied to the generation current now, so updatePreviewSize ignores it once
        // the session changes.
        previewCallback = new PreviewSurfaceCallback(this, currentGeneration, surfaceView);
        surfaceView.getHolder().addCallback(previewCallback);
        // Tries to start or resize the preview at once, since a surface that already exists gets
        // no creation callback for a newly added listener.
        updatePreviewSize(currentGeneration, surfaceView);
    }

    /**
     * Clears both preview fields before unhooking the callback, then stops the camera preview;
     * returns false only when stopPreview throws, and true when there is no streamer.
     */
    public final boolean detachPreview() {
        SurfaceView surfaceView = previewView;
        PreviewSurfaceCallback callback = previewCallback;
        previewView = null;
        previewCallback = null;
        if (surfaceView != null && callback != null)
            surfaceView.getHolder().removeCallback(callback);
        Camera currentStreamer = streamer;
        if (currentStreamer == null) return true;
        try {
            currentStreamer.stopPreview(false);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Validates and normalises the address, opens a new generation, builds the camera, worker,
     * encoders and subtitle overlay, then attaches the preview and starts pushing.
     */
    public final void startStream(String endpoint, SurfaceView surfaceView) throws Exception {
        assertMainThread();
        if (released) {
            ErrorLogger.illegalState("直播发送器已释放");
            return;
        }
        if (live) {
            ErrorLogger.illegalState("直播已经开始，请先停止");
            return;
        }
        String cleanEndpoint = endpoint.trim();
        String scheme = "";
        try {
            URI endpointUri = new URI(cleanEndpoint);
            scheme = endpointUri.getScheme() == null
                    ? "" : endpointUri.getScheme().toLowerCase(Locale.ROOT);
            // getPort returns -1 when no port is given, so only an explicit 0 or a value above
            // 65535 is rejected; this IllegalArgumentException is not a URISyntaxException, so it
            // leaves the method before generation changes.
            if ((!"rtmp".equals(scheme) && !"rtmps".equals(scheme))
                    || endpointUri.getHost() == null
                    || endpointUri.getHost().isEmpty()
                    || endpointUri.getRawUserInfo() != null
                    || endpointUri.getRawFragment() != null
                    || endpointUri.getPort() == 0
                    || endpointUri.getPort() > 0xFFFF
                    || endpointUri.getRawPath() == null
                    || endpointUri.getRawPath().length() < 2)
                throw new IllegalArgumentException(
                        "请填写有效的 RTMP 或 RTMPS 推流地址，不要包含用户名、密码或片段标记。");
        } catch (URISyntaxException syntax) {
            // Malformed syntax is reported through ErrorLogger instead of the exception thrown for
            // a rejected field.
            ErrorLogger.illegalArgument("直播推流地址格式无效，请检查后重试。");
            return;
        }
        // the validated address with its scheme in lower case
        cleanEndpoint = scheme + cleanEndpoint.substring(cleanEndpoint.indexOf(':'));
        // The new generation is stored before any callback is built so all of them carry it; the
        // stopAll in the catch raises it again, leaving those callbacks one generation behind.
        long sessionGeneration = generation + 1;
        generation = sessionGeneration;
        try {
            CameraPreviewConfigurator configurator = new CameraPreviewConfigurator(appContext);
            DeferredPoster rotateSink = new DeferredPoster(this, sessionGeneration);
            configurator.camera.listener = rotateSink;
            channelSession = new CancellableWorker(
                    new ConnectionIdConsumer(this, sessionGeneration),
                    new DeferredPoster(this, sessionGeneration));
            CancellableWorker worker = channelSession;
            boolean debug = debugEnabled;
            // Lock order is worker.lock then timer, matching startAudio's lock then
            // sentenceBuffer.
            synchronized (worker.lock) {
                synchronized (worker.timer) {
                    worker.timer.evictOldest = debug;
                }
            }
            streamer = new Camera(appContext, new DeferredPoster(this, sessionGeneration),
                    configurator, channelSession);
            StreamClient client = streamer.client;
            // The connection is not kept alive, and both audio and video are sent.
            client.connection.keepAlive = false;
            client.sendAudio = true;
            client.sendVideo = true;
            VideoCodecType videoCodec = VideoCodecType.H264;
            // The codec goes into the stream metadata only while the client is not yet streaming;
            // both video encoders get H.264 regardless.
            if (!streamer.client.streaming) streamer.client.metadata.videoCodec = videoCodec;
            streamer.primaryVideoEncoder().codec = videoCodec;
            streamer.secondaryVideoEncoder().codec = videoCodec;
            AudioCodecType audioCodec = AudioCodecType.AAC;
            if (!streamer.client.streaming) streamer.client.metadata.audioCodec = audioCodec;
            streamer.audioEncoder().codec = audioCodec;
            // One poster instance is shared by all three encoders.
            DeferredPoster encoderCallback = new DeferredPoster(this, sessionGeneration);
            streamer.primaryVideoEncoder().callback = encoderCallback;
            streamer.secondaryVideoEncoder().callback = encoderCallback;
            streamer.audioEncoder().callback = encoderCallback;
            // Any prepare failure becomes an exception that the catch turns into a full stopAll.
            if (!streamer.prepareVideo() || !streamer.prepareAudio())
                throw new IllegalStateException("Encoding is not supported");
            // The overlay starts transparent and reaches the renderer as a queued command of type
            // 3 with the overlay as payload; publishSubtitle later makes it visible.
            RenderPass createdOverlay = new RenderPass();
            createdOverlay.image = new CallbackAdapter(4);
            overlay = createdOverlay;
            createdOverlay.alpha = 0f;
            RenderCommand command = new RenderCommand();
            command.type = 3;
            command.payload = createdOverlay;
            streamer.renderer.frameQueue.add(command);
            // live is set before the preview and the push start, so if either throws, stopAll in
            // the catch clears it again.
            live = true;
            attachPreview(surfaceView);
            streamer.startStream(cleanEndpoint);
        } catch (Exception error) {
            stopAll();
            throw new Exception("无法启动直播，请检查相机权限、网络及设备的音视频编码支持。");
        }
    }

    /**
     * Opens the audio-only session between two devices looked up by id; it refuses while a stream
     * or another audio session is live.
     */
    public final void startAudio(int sourceId, int sinkId, TaskRunnable2 notify) {
        assertMainThread();
        if (released || live) {
            ErrorLogger.illegalState("请先停止当前声音出口");
            return;
        }
        AudioDeviceInfo source = TranslationAudioOutput.findDevice(appContext, sourceId, false);
        AudioDeviceInfo sink = TranslationAudioOutput.findDevice(appContext, sinkId, true);
        if (source == null || sink == null) {
            ErrorLogger.illegalState("所选采音或有线送声设备未连接");
            return;
        }
        // Pre-increment stores and captures the new generation in one step, and the PreviewCache
        // callback is bound to it.
        long sessionGeneration = ++generation;
        audioSession = new TranslationAudioOutput(
                appContext, source, sink, new PreviewCache(this, sessionGeneration, notify));
        // live is set before start so that a failing start goes through stopAll, which clears
        // audioSession, before the original exception is rethrown.
        live = true;
        try {
            TranslationAudioOutput audio = audioSession;
            boolean debug = debugEnabled;
            synchronized (audio.lock) {
                synchronized (audio.sentenceBuffer) {
                    audio.sentenceBuffer.evictOldest = debug;
                }
            }
            audioSession.start();
        } catch (RuntimeException error) {
            stopAll();
            throw error;
        }
    }

    /** Reports a stream failure to the service through the UI sink, unless already released. */
    public final void reportError(String message) {
        if (!released) uiSink.onError(message);
    }

    /**
     * Captures live before stopAll clears it, so the stop notice is sent only when a session was
     * running; an extra error follows when some resource failed to release.
     */
    public final void stopAndReport() {
        assertMainThread();
        boolean wasLive = live;
        boolean clean = stopAll();
        if (!released && wasLive) uiSink.checkPendingFlush("直播已停止");
        if (!released && !clean)
            uiSink.onError("部分直播资源未正常释放，请关闭并重新打开应用。");
    }

    public final boolean stopAll() {
        // Raising generation first makes every callback tagged with the old value stale before any
        // resource is stopped.
        generation++;
        live = false;
        pendingSubtitles.clear();
        lastSubtitle = "";
        lastPublished = "";
        pendingText = "";
        overlay = null;
        // Each field is nulled before its object is stopped, so readers of the volatile fields see
        // no session rather than one being shut down.
        Camera localStreamer = streamer;
        TranslationAudioOutput localAudio = audioSession;
        audioSession = null;
        if (localAudio != null) localAudio.stop();
        CancellableWorker localWorker = channelSession;
        channelSession = null;
        if (localWorker != null) localWorker.cancel();
        // The result is false when stopping the preview or releasing the streamer throws; with
        // nothing started it is true.
        boolean clean = detachPreview();
        streamer = null;
        if (localStreamer == null) return clean;
        try {
            localStreamer.release();
            return clean;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * Checks, under the audio lock, that the capture stream is still routed to the device the
     * session expects; it returns true only while live, active, confirmed and unchanged.
     */
    public final boolean checkRoutedDevice(AudioRecord activeAudioRecord) {
        TranslationAudioOutput audio = audioSession;
        if (live && audio != null) {
            boolean routed;
            synchronized (audio.lock) {
                if (!audio.active) {
                    routed = false;
                } else {
                    AudioDeviceInfo routedDevice = activeAudioRecord.getRoutedDevice();
                    RouteState state = audio.routeState;
                    // A record with no routed device counts as id 0.
                    int routedId = routedDevice == null ? 0 : routedDevice.getId();
                    synchronized (state) {
                        int expectedId = state.expectedId;
                        // changed latches on any mismatch, except that id 0 is tolerated before
                        // confirmation. Example with expected 7: reading 0 leaves both flags false
                        // and returns false; reading 7 confirms and returns true; a later 0 or 5
                        // sets changed, and every later call returns false because nothing here
                        // clears it.
                        if (routedId != expectedId && (routedId != 0 || state.confirmed)) state.changed = true;
                        if (routedId == expectedId && !state.changed) state.confirmed = true;
                        routed = !state.changed && state.confirmed;
                    }
                    // If the route state now reports stopped, the session is stopped on the main
                    // thread with a user-facing error.
                    if (audio.routeState.isStopped())
                        audio.stopWithErrorOnMain("实际采音设备已改变，已清空并停止；请重新选择麦克风");
                }
            }
            if (routed) return true;
        }
        return false;
    }

    public final String getSubtitle() {
        assertMainThread();
        String pendingSubtitle = "";
        if (audioSession != null) {
            synchronized (audioSession.lock) {
                AudioSessionQueue synthesis = audioSession.sentenceBuffer;
                long currentGeneration = audioSession.generation;
                pendingSubtitle = audioSession.stopReason;
                long pendingId = audioSession.pendingSeq;
                ArrayDeque<PendingSubtitle> pending = audioSession.pendingTasks;
                // getPlaybackHeadPosition returns an int that wraps; reading it unsigned keeps
                // positions past 2^31 frames positive for the comparison below.
                long playbackPosition = audioSession.audioTrack == null ? 0
                        : Integer.toUnsignedLong(audioSession.audioTrack.getPlaybackHeadPosition());
                // Completed sessions are dropped before any subtitle id is read.
                synthesis.drainCompleted();
                // Shows the first current-generation sentence whose audio has not been played
                // through yet, that is, whose end position is beyond the head.
                for (PendingSubtitle task : pending)
                    if (task.generation == currentGeneration && task.position > playbackPosition) {
                        return task.subtitleId;
                    }
                // When no task qualifies, a stop reason recorded for the current generation takes
                // precedence over the active subtitle id.
                return pendingId == currentGeneration && !pendingSubtitle.isEmpty()
                        ? pendingSubtitle : synthesis.activeSubtitleId();
            }
        } else if (channelSession != null) {
            // In stream mode only the worker's timer supplies the subtitle.
            synchronized (channelSession.lock) {
                channelSession.timer.drainCompleted();
                return channelSession.timer.activeSubtitleId();
            }
        }
        return "";
    }

    public final boolean isPlaybackPending() {
        TranslationAudioOutput audio = audioSession;
        if (audio != null) {
            // Audio counts as still owed only while live and active.
            if (!live) return false;
            synchronized (audio.lock) {
                if (!audio.active) return false;
                long currentGeneration = audio.generation;
                long pendingId = audio.pendingSeq;
                boolean queued = audio.sentenceBuffer.hasSessions()
                        || audio.workQueue.size() > 0;
                long written = audio.lastWriteMark;
                long heard = audio.audioTrack == null ? 0
                        : Integer.toUnsignedLong(audio.audioTrack.getPlaybackHeadPosition());
                // Example: with nothing queued, lastWriteMark at 96000 and the head at 95000
                // frames, written audio is still unheard and the result is true.
                return pendingId == currentGeneration || queued || written > heard;
            }
        }
        CancellableWorker worker = channelSession;
        if (!live || worker == null) return false;
        synchronized (worker.lock) {
            // The worker counts as pending only when it is not idle and has raw data queued or
            // timer sessions.
            return !worker.idle
                    && (worker.queue.size() != 0 || worker.timer.hasSessions());
        }
    }

    /**
     * Drops all queued and buffered playback for the current session without stopping it.
     */
    public final void resetPlayback() {
        assertMainThread();
        TranslationAudioOutput audio = audioSession;
        if (audio != null) {
            synchronized (audio.lock) {
                // Raising the audio generation makes every queued task fail getSubtitle's
                // generation check.
                audio.generation++;
                audio.pendingSeq = -1L;
                audio.stopReason = "";
                audio.workQueue.clear();
                audio.sentenceBuffer.reset();
                audio.pendingTasks.clear();
                audio.started = false;
                audio.bytesWritten = 0;
                audio.lastWriteMark = 0;
                if (audio.audioTrack != null) {
                    try {
                        // The track is muted, paused and flushed to discard audio already written;
                        // play resumes only for an active session, and any failure stops the
                        // session with an error.
                        audio.audioTrack.setVolume(0f);
                        audio.audioTrack.pause();
                        audio.audioTrack.flush();
                        if (audio.active) audio.audioTrack.play();
                    } catch (RuntimeException error) {
                        audio.stopWithErrorOnMain("送声缓冲无法清空，已停止并释放音频设备");
                    }
                }
            }
        }
        if (channelSession != null) channelSession.reset();
        pendingSubtitles.clear();
        lastSubtitle = "";
        // Publishing empty text hides the overlay.
        publishSubtitle("");
    }

    /**
     * Applies the output mode to both queues. In any mode but voice they turn subtitle-only: the
     * sentence already playing may finish, the unstarted ones are dropped and no new sentence's
     * audio is taken until the next reset.
     */
    public final void applyMode(String outputMode) {
        assertMainThread();
        // Voice mode changes nothing.
        if ("voice".equals(outputMode)) return;
        TranslationAudioOutput audio = audioSession;
        if (audio != null) {
            synchronized (audio.lock) {
                audio.sentenceBuffer.drainCompleted();
            }
        }
        CancellableWorker worker = channelSession;
        if (worker != null) {
            synchronized (worker.lock) {
                worker.timer.drainCompleted();
            }
        }
    }

    public final void feedAudio(byte[] data) {
        TranslationAudioOutput audio = audioSession;
        if (audio != null) {
            if (!live) return;
            synchronized (audio.lock) {
                // Data is dropped while inactive, after a route stop, or once started is set; a
                // rejected write stops the session with an error.
                if (!audio.active || audio.routeState.isStopped() || audio.started)
                    return;
                if (!audio.workQueue.write(data)) {
                    audio.stopWithErrorOnMain("译声积压或数据异常，已清空并停止");
                }
            }
            return;
        }
        CancellableWorker worker = channelSession;
        if (!live || worker == null) return;
        long offer;
        synchronized (worker.lock) {
            // The worker takes raw data only while cancelled is true and it is neither idle nor
            // paused; a successful write returns here.
            if (!worker.cancelled || worker.idle || worker.paused
                    || worker.queue.write(data))
                return;
            // A failed write empties the queue and marks the worker idle; source then receives the
            // tick count outside the lock, so its callback does not run under worker.lock.
            worker.queue.clear();
            worker.idle = true;
            offer = worker.ticks;
        }
        worker.source.accept(offer);
    }

    public final void submitText(String text) {
        TranslationAudioOutput audio = audioSession;
        if (audio != null) {
            if (live) {
                synchronized (audio.lock) {
                    // Text reaches the audio session only while it is active.
                    if (audio.active) audio.sentenceBuffer.submitText(text);
                }
            }
            return;
        }
        CancellableWorker worker = channelSession;
        if (!live || worker == null) return;
        synchronized (worker.lock) {
            // The worker takes text only while paused and not idle.
            if (worker.paused && !worker.idle) worker.timer.submitText(text);
        }
    }

    public final void sendFrame(String subtitle, byte[] frame) {
        TranslationAudioOutput audio = audioSession;
        if (audio != null) {
            if (live) audio.submit(audio.getCurrentSeq(), subtitle, frame);
            return;
        }
        CancellableWorker worker = channelSession;
        if (!live || worker == null) return;
        SentenceResult accepted;
        long currentTick;
        synchronized (worker.lock) {
            if (!worker.cancelled || worker.idle) return;
            // The first frame switches the worker to paused, which also stops feedAudio from
            // writing raw data; a frame is refused while raw data is still queued.
            if (!worker.paused) {
                if (worker.queue.size() != 0) return;
                worker.paused = true;
            }
            // On rejection the timer is reset and the worker goes idle.
            accepted = worker.timer.enqueueAudio(SystemClock.elapsedRealtime(), subtitle, frame);
            currentTick = worker.ticks;
            if (!accepted.accepted) {
                worker.timer.reset();
                worker.idle = true;
            }
        }
        // Ids removed by the enqueue are handed to the main thread through the sink's poster,
        // wrapped with the tick captured under the lock.
        if (worker.sink != null && !accepted.removedIds.isEmpty()) {
            DeferredPoster sink = worker.sink;
            LiveStreamController owner = sink.host;
            DispatchTask dispatch = new DispatchTask(11, sink, accepted);
            owner.postDelayed(sink.generation, new GuardedRunnable(owner, currentTick, dispatch, 1));
        }
        // After a rejection, source is told the tick outside the lock.
        if (!accepted.accepted) worker.source.accept(currentTick);
    }

    public final void publishSubtitle(String subtitleText) {
        assertMainThread();
        String clean = subtitleText == null ? "" : subtitleText.trim();
        // Text over 2048 characters is stored as empty and later throws, so the overlay hides
        // instead of showing it.
        pendingText = clean.length() > 2048 ? "" : clean;
        if (overlay == null || streamer == null || !live) return;
        if (!subtitlesEnabled || clean.isEmpty()) {
            overlay.alpha = 0f;
            lastPublished = "";
            return;
        }
        if (clean.equals(lastPublished)) return;
        try {
            if (clean.length() > 2048)
                throw new IllegalArgumentException("Subtitle too long");
            RenderSession renderer = streamer.renderer;
            Point stageSize = new Point(renderer.width, renderer.height);
            // Stage width is clamped to 320..1280 and the box uses 88% of it. Example: a 1920
            // renderer gives 1280, a 1126-pixel bitmap and a 1102-pixel text width after 12 pixels
            // of padding on each side.
            int stageWidth = Math.max(320, Math.min(1280, stageSize.x));
            int subtitleWidth = Math.round(stageWidth * 0.88f);
            TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(subtitleSize);
            int padding = 12;
            int layoutWidth = subtitleWidth - padding * 2;
            // The text is split for the layout width before StaticLayout wraps it; more than six
            // resulting lines is rejected.
            String displayText = String.join("\n", SubtitleSplitter.splitOverlay(
                    clean, layoutWidth, new TextWidthMeasurer(paint)));
            StaticLayout layout = StaticLayout.Builder.obtain(
                            displayText, 0, displayText.length(), paint, layoutWidth)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false)
                    .setLineSpacing(5f, 1f).build();
            if (layout.getLineCount() > 6)
                throw new IllegalArgumentException("Subtitle exceeds readable overlay");
            Bitmap subtitleBitmap = Bitmap.createBitmap(
                    subtitleWidth, layout.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(subtitleBitmap);
            // Translucent black background, alpha 0xC0.
            canvas.drawColor(0xC0000000);
            canvas.translate(padding, padding);
            layout.draw(canvas);
            overlay.image.delegate = subtitleBitmap;
            overlay.imageChanged = true;
            // Bitmap height as a percentage of the stage height (taken as at least 320), capped at
            // 50. Example: a 120-pixel bitmap on a 720 stage gives 16.67.
            float heightPercent = Math.min(50f,
                    subtitleBitmap.getHeight() * 100f / Math.max(320, stageSize.y));
            OverlayTransform transform = overlay.transform;
            PointF position = transform.position;
            PointF scale = transform.scale;
            // keep the stored position consistent with the new scale
            position.x = position.x / (88f / scale.x);
            position.y /= heightPercent / scale.y;
            // Scale is in percent of the stage; 88 matches the bitmap's share of stageWidth.
            transform.scale = new PointF(88f, heightPercent);
            transform.changed = true;
            // Bottom placement ends the box at 95% (16.67 gives y 78.33) and top starts it at 5%;
            // x 6 centres the 88% width.
            float y = !"top".equals(subtitlePosition) ? 95f - heightPercent : 5f;
            OverlayTransform placement = overlay.transform;
            PointF placementPosition = placement.position;
            placementPosition.x = 6f;
            placementPosition.y = y;
            placement.changed = true;
            overlay.alpha = 1f;
            lastPublished = clean;
        } catch (RuntimeException error) {
            overlay.alpha = 0f;
            lastPublished = "";
            boolean hadSubtitle = !lastSubtitle.isEmpty();
            SessionService service = (SessionService) uiSink.delegate;
            service.onAudioBoundary(0L, "subtitle-publish-failed", hadSubtitle);
        }
    }

    /**
     * Starts the preview on the view's surface, or only updates the renderer's preview size when a
     * preview is already running.
     */
    public final void updatePreviewSize(long sessionGeneration, SurfaceView surfaceView) {
        // Calls for an older generation, another view, no streamer, an invalid surface or a zero
        // size do nothing.
        if (released || sessionGeneration != generation || previewView != surfaceView
                || streamer == null
                || !surfaceView.getHolder().getSurface().isValid()
                || surfaceView.getWidth() <= 0 || surfaceView.getHeight() <= 0) {
            return;
        }
        try {
            Camera current = streamer;
            if (current.previewing) {
                current.renderer.previewWidth = surfaceView.getWidth();
                current.renderer.previewHeight = surfaceView.getHeight();
                return;
            }
            Surface surface = surfaceView.getHolder().getSurface();
            current.startPreview(surface, surfaceView.getWidth(), surfaceView.getHeight());
        } catch (RuntimeException error) {
            // Preview failure is reported to the UI and not thrown.
            uiSink.onError("摄像头预览不可用，直播状态请以上方提示为准。");
        }
    }

    /**
     * Posts at once, not after a delay, wrapping the task in GuardedRunnable with the generation
     * and 0.
     */
    public final void postDelayed(long sessionGeneration, Runnable task) {
        mainHandler.post(new GuardedRunnable(this, sessionGeneration, task, 0));
    }

    /**
     * Stops without the main-thread check or the released guard, and always sends both the stop
     * notice and a message: the given reason when teardown was clean, otherwise a resource
     * warning.
     */
    public final void finishStop(String reason) {
        boolean clean = stopAll();
        uiSink.checkPendingFlush("直播已停止");
        uiSink.onError(clean ? reason : "直播已停止，但资源未完全释放，请重新打开应用。");
    }
}
