/*
 * Routes the outcome of configuring a Camera2 capture session to one of two handlers given at
 * construction: a configured session goes to the ConfiguredListener, a failed one to the
 * CallbackDispatcher.
 */
package unnamed;

import android.hardware.camera2.CameraCaptureSession;

public final class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
    public final ConfiguredListener configuredListener;
    public final CallbackDispatcher failureDispatcher;

    public CaptureSessionCallback(ConfiguredListener configuredListener, CallbackDispatcher failureDispatcher) {
        this.configuredListener = configuredListener;
        this.failureDispatcher = failureDispatcher;
    }

    @Override // android.hardware.camera2.CameraCaptureSession.StateCallback
    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        // getClass() throws NullPointerException on a null session, so neither handler is called
        // with null.
        cameraCaptureSession.getClass();
        this.failureDispatcher.apply(cameraCaptureSession);
    }

    @Override // android.hardware.camera2.CameraCaptureSession.StateCallback
    public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
        cameraCaptureSession.getClass();
        this.configuredListener.onConfigured(cameraCaptureSession);
    }
}
