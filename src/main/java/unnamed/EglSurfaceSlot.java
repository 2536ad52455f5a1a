/*
 * Holds one of three resources, chosen by kind. For kind 0, attachSurface builds an EGL display,
 * config, context and surface in that order, makes them current and then sets ready and enabled.
 * release clears the flags, unbinds and destroys what was created, and resets every handle to its
 * EGL14 "no" value. For kind 1, executor lazily creates the thread pool, and finished drops an
 * ended call from target while holding the slot's own lock. For kind 2, the slot carries a socket
 * and a state counter that starts at 0.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.net.Socket;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Kind 0 is an EGL context with one surface (a window surface, or a pbuffer when there is no
 * Surface). Kind 1 is an HTTP client's call dispatcher: target holds the running calls. Kind 2
 * holds a connected socket and its close bits (bit 0 output closed, bit 1 input closed).
 */
public final class EglSurfaceSlot {
    // EGL_RECORDABLE_ANDROID: the surface may feed a video encoder.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Fixed at construction; the Socket constructor always sets 2, and the int constructor takes
     * any value.
     */
    public final int kind;
    /**
     * Both flags turn true only after attachSurface has made the context current, and release
     * clears them before it tears anything down, so other threads can check them without a lock.
     */
    public final AtomicBoolean enabled = new AtomicBoolean(false);
    public final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * These start as sentinels, and release compares against them to decide what to destroy;
     * resetting them afterwards makes a second release skip all EGL calls.
     */
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLSurface surface = EGL14.EGL_NO_SURFACE;
    public Socket socket;
    /**
     * Set only by the Socket constructor, so it is null for kinds 0 and 1.
     */
    public AtomicInteger state;
    /**
     * Only kind 1 gets a deque, so finished needs a kind 1 slot.
     */
    public ArrayDeque<Object> target;
    private ExecutorService executorService;

    public EglSurfaceSlot(int kind) {
        this.kind = kind;
        if (kind == 1) {
            this.target = new ArrayDeque<>();
        }
    }

    public EglSurfaceSlot(Socket socket) {
        this.kind = 2;
        this.socket = socket;
        this.state = new AtomicInteger(0);
    }

    /**
     * Creates the context, sharing shared's objects when given, and the surface, then makes them
     * current. width and height size the pbuffer used when surface is null.
     */
    public void attachSurface(int width, int height, Surface surface, EGLContext shared) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        // RGBA 8-bit and GLES 2. The surface-type bit must match the surface created below
        // (pbuffer when surface is null, otherwise window), or that create call fails.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, surface == null ? EGL14.EGL_PBUFFER_BIT : EGL14.EGL_WINDOW_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one config. eglChooseConfig can succeed with zero matches, so count[0]
        // is checked as well.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // With a shared context, GL objects such as textures are visible to both contexts; client
        // version 2 matches the ES2 renderable bit requested above.
        context = EGL14.eglCreateContext(display, configs[0], shared == null ? EGL14.EGL_NO_CONTEXT : shared, contextAttributes, 0);
        if (context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
        // The parameter surface shadows the field, so the EGL surface is stored through
        // this.surface. If a step below throws, the context already stored is still destroyed by
        // release.
        if (surface == null) {
            int[] pbufferAttributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
            this.surface = EGL14.eglCreatePbufferSurface(display, configs[0], pbufferAttributes, 0);
        } else {
            this.surface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        }
        if (this.surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateSurface failed");
        }
        // EGL binds the context to the calling thread, so later GL calls for this slot must run on
        // that thread.
        if (!makeCurrent()) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
        ready.set(true);
        enabled.set(true);
    }

    public boolean makeCurrent() {
        // Reports failure as false; attachSurface is the caller that turns it into an exception.
        return EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    public void release() {
        enabled.set(false);
        ready.set(false);
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context and surface are unbound before they are destroyed, and eglReleaseThread
            // then drops this thread's EGL state.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglReleaseThread();
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }

    /** Kind 1: the pool that runs the calls, made on first use. */
    public synchronized ExecutorService executor() {
        // Synchronized, so concurrent first calls still create only one pool. With core size 0, an
        // unbounded maximum and a SynchronousQueue, each task goes to an idle thread or to a new
        // one, and idle threads end after 60 seconds.
        if (executorService == null) {
            executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                    new SynchronousQueue<>(), runnable -> {
                        Thread thread = new Thread(runnable, "HTTP Dispatcher");
                        // Non-daemon threads keep the JVM alive while calls run.
                        thread.setDaemon(false);
                        return thread;
                    });
        }
        return executorService;
    }

    /** Kind 1: a running call has ended. */
    public static void finished(EglSurfaceSlot dispatcher, Object calls, Object idleCallback, Object call, int flags) {
        // Locks the same monitor as the synchronized executor method. remove drops the first equal
        // entry and does nothing if the call is absent.
        synchronized (dispatcher) {
            dispatcher.target.remove(call);
        }
    }
}
