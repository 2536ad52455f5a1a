package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The GL side of a stream: one thread owning the main context (a pbuffer), the camera texture and
 * the render passes at width x height, and the surfaces frames are drawn to: outputSlot (the
 * encoder), secondarySlot and tertiarySlot (extra outputs) and previewSlot (the screen). Each
 * camera frame runs a RenderTask on that thread.
 */
public final class RenderSession implements SurfaceTexture.OnFrameAvailableListener {
    public final Context config;
    public final FrameRenderer renderer = new FrameRenderer();
    public final FrameClock frameClock = new FrameClock();
    public final FrameThrottle frameLimiter = new FrameThrottle();
    public final LinkedBlockingQueue<RenderCommand> frameQueue = new LinkedBlockingQueue<>();
    public final ConcurrentHashMap<Object, Object> tasks = new ConcurrentHashMap<>();
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final EglSurfaceSlot mainSlot = new EglSurfaceSlot(0);
    public final EglSurfaceSlot outputSlot = new EglSurfaceSlot(0);
    public final EglSurfaceSlot secondarySlot = new EglSurfaceSlot(0);
    public final EglSurfaceSlot tertiarySlot = new EglSurfaceSlot(0);
    public final EglSurfaceSlot previewSlot = new EglSurfaceSlot(0);
    public Orientation mode = Orientation.NONE;
    public ScaleMode scaleMode = ScaleMode.Adjust;
    public boolean flipX;
    public boolean flipY;
    public int width;
    public int height;
    public int previewWidth;
    public int previewHeight;
    public ExecutorService thread;

    public RenderSession(Context context) {
        this.config = context;
    }

    /**
     * Starts the GL thread and waits until the camera texture exists; returns the Surface the
     * camera draws into.
     */
    public Surface start(int width, int height) {
        this.width = width;
        this.height = height;
        thread = Executors.newSingleThreadExecutor();
        running.set(true);
        return await(() -> {
            mainSlot.attachSurface(width, height, null, null);
            renderer.init(width, height, config);
            renderer.getSurfaceTexture().setOnFrameAvailableListener(this);
            return renderer.texturePipe.surface;
        });
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        ExecutorService current = thread;
        if (running.get() && current != null && !current.isShutdown()) {
            current.execute(new RenderTask(this, System.nanoTime(), 0));
        }
    }

    /** Draws every frame into the encoder's input surface from now on. */
    public void attachOutput(Surface surface) {
        await(() -> {
            outputSlot.release();
            outputSlot.attachSurface(width, height, surface, mainSlot.context);
            return null;
        });
    }

    public void detachOutput() {
        await(() -> {
            outputSlot.release();
            return null;
        });
    }

    public void attachPreview(Surface surface, int width, int height) {
        previewWidth = width;
        previewHeight = height;
        await(() -> {
            previewSlot.release();
            previewSlot.attachSurface(width, height, surface, mainSlot.context);
            return null;
        });
    }

    public void detachPreview() {
        await(() -> {
            previewSlot.release();
            return null;
        });
    }

    /** Stops drawing and releases every surface and GL object on the GL thread. */
    public void close() {
        ExecutorService current = thread;
        if (current == null || !running.getAndSet(false)) {
            return;
        }
        await(() -> {
            previewSlot.release();
            secondarySlot.release();
            tertiarySlot.release();
            outputSlot.release();
            if (mainSlot.makeCurrent()) {
                renderer.release();
            }
            mainSlot.release();
            return null;
        });
        current.shutdown();
        thread = null;
    }

    private <T> T await(java.util.concurrent.Callable<T> job) {
        try {
            return thread.submit(job).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }
}
