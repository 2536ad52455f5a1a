package unnamed;

import android.hardware.camera2.CameraCaptureSession;

/**
 * Told when a camera capture session has been configured.
 */
public interface ConfiguredListener {
    void onConfigured(CameraCaptureSession session);
}
