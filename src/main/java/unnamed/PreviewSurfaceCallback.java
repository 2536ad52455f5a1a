/*
 * Ties a SurfaceView's lifecycle to a LiveStreamController preview identified by a token. Creation
 * and size changes both ask the controller to update the preview size. Destruction deactivates the
 * camera only when the token still matches the controller's generation and this view is still its
 * preview view.
 */
package unnamed;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    public final LiveStreamController preview;
    public final long token;
    public final SurfaceView surface;

    public PreviewSurfaceCallback(LiveStreamController liveStreamController, long token, SurfaceView surfaceView) {
        this.preview = liveStreamController;
        this.token = token;
        this.surface = surfaceView;
    }

    @Override 
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.preview.updatePreviewSize(this.token, this.surface);
    }

    @Override 
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.preview.updatePreviewSize(this.token, this.surface);
    }

    @Override 
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        LiveStreamController liveStreamController = this.preview;
        boolean z = liveStreamController.generation == this.token;
        SurfaceView surfaceView = this.surface;
        // Only stop the stream if this surface is still the current preview
        if (z && liveStreamController.previewView == surfaceView) {
            Camera camera = liveStreamController.streamer;
            if (camera != null) {
                // A RuntimeException from deactivating is not rethrown; it is reported to the UI
                // as a message saying the camera preview did not close normally and asking the
                // user to check the live status.
                try {
                    camera.setActive(false);
                } catch (RuntimeException e) {
                    liveStreamController.uiSink.onError("摄像头预览未正常关闭，请检查直播状态。");
                }
            }
        }
    }
}
