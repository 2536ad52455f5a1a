/*
 * Attaches a surface to one of two render slots: action 0 uses secondarySlot and any other value
 * uses tertiarySlot. The task acts only once the main slot's ready flag is set, since the new
 * surface is created with the main slot's EGL context; otherwise it does nothing.
 */
package unnamed;

import android.opengl.EGLContext;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SurfaceRenderTask implements Runnable {

    public final int action;
    public final RenderSession renderSession;
    public final Surface surface;

    public SurfaceRenderTask(RenderSession renderSessionSnapshot, Surface surfaceToDraw, int rawAction) {
        action = rawAction;
        renderSession = renderSessionSnapshot;
        surface = surfaceToDraw;
    }

    @Override
    public final void run() {
        int command = action;
        Surface targetSurface = surface;
        RenderSession session = renderSession;
        switch (command) {
            case 0:
                if (((AtomicBoolean) session.mainSlot.ready).get()) {
                    // The slot is released first, before the new surface is attached to it.
                    session.secondarySlot.release();
                    session.secondarySlot.attachSurface(2, 2, targetSurface, (EGLContext) session.mainSlot.context);
                    return;
                }
                return;
            default:
                if (((AtomicBoolean) session.mainSlot.ready).get()) {
                    session.tertiarySlot.release();
                    session.tertiarySlot.attachSurface(2, 2, targetSurface, (EGLContext) session.mainSlot.context);
                    return;
                }
                return;
        }
    }
}
