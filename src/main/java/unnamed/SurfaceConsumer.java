package unnamed;

import android.view.Surface;

/**
 * Takes a preview surface with its size, as DispatchCallback hands it on; once closed it takes no
 * more.
 */
public abstract class SurfaceConsumer {
    public boolean closed;

    public abstract void setSurface(Surface surface, int width, int height);
}
