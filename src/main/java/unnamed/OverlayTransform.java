package unnamed;

import android.graphics.PointF;

/**
 * Placement of an overlay layer on the stream picture, in percent of the stage: position is the
 * top-left corner, scale the width and height. changed tells the renderer to apply it again.
 */
public final class OverlayTransform {
    public PointF position = new PointF(0f, 0f);
    public PointF scale = new PointF(100f, 100f);
    public boolean changed = true;
}
