/*
 * Finds a camera by lens facing and opens it on a lazily started handler thread. Once the camera
 * opens, it runs a capture session that repeats a record request into previewSurface. The camera2
 * callbacks all run on that thread and share device, session and closed with stop. The closed flag
 * is how late callbacks learn the camera was stopped, and fail reports problems to listener only
 * while closed is clear. previewSurface has to be set by the time onOpened runs, because
 * startSession is called only from there.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.util.Collections;

/**
 * A camera2 camera drawing into previewSurface. facing uses the LENS_FACING values (1 is the
 * back camera). listener hears of camera failures.
 */
public final class CameraController {
    public final CameraManager manager;
    public DeferredPoster listener;
    public Surface previewSurface;
    public int facing = CameraCharacteristics.LENS_FACING_BACK;
    public int rotation;
    public boolean surfaceReady;
    /**
     * Set by stop and cleared by start. An onOpened that arrives after stop checks it and closes
     * the new device instead of keeping it.
     */
    public boolean closed;
    public CameraDevice device;
    public CameraCaptureSession session;
    /**
     * Created by the first start and quit by stop, so a start after stop builds a fresh thread.
     */
    public HandlerThread thread;

    public CameraController(Context context) throws CameraAccessException {
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera service");
        }
    }

    /** The id of the first camera with the given facing, or null when there is none. */
    public static String prepare(CameraController camera, int facing) {
        try {
            // Returns the first match in the manager's id order. A CameraAccessException during
            // the scan gives null, the same as finding no match.
            for (String id : camera.manager.getCameraIdList()) {
                Integer lensFacing = camera.manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            return null;
        }
        return null;
    }

    /** The sizes the camera with the given facing can draw into a SurfaceTexture. */
    public Size[] getOutputSizes(int facing) {
        // Never returns null: a missing camera, a missing configuration map, a missing size list
        // or an access error each give an empty array.
        String id = prepare(this, facing);
        if (id == null) {
            return new Size[0];
        }
        try {
            StreamConfigurationMap map = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            return sizes == null ? new Size[0] : sizes;
        } catch (CameraAccessException e) {
            return new Size[0];
        }
    }

    /** Opens the camera and repeats a recording request into previewSurface. */
    public void start(String cameraId) throws CameraAccessException {
        // A null id, as prepare returns when nothing matches, becomes an exception that names the
        // requested facing.
        if (cameraId == null) {
            throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera with facing " + facing);
        }
        if (thread == null) {
            thread = new HandlerThread("camera");
            thread.start();
        }
        // Every camera2 callback below is delivered on the camera thread through this handler.
        Handler handler = new Handler(thread.getLooper());
        // Cleared before openCamera so that onOpened keeps the device. A stop that runs before
        // onOpened sets it again, and onOpened then closes the camera.
        closed = false;
        manager.openCamera(cameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                if (closed) {
                    camera.close();
                    return;
                }
                device = camera;
                startSession(handler);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // device is cleared so a later stop does not close the camera a second time; fail
                // stays silent if stop already ran.
                camera.close();
                device = null;
                fail();
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                device = null;
                fail();
            }
        }, handler);
    }

    private void startSession(Handler handler) {
        // Fields are read once into locals, so the session callback works with the same camera and
        // surface even if stop clears the fields meanwhile.
        CameraDevice camera = device;
        Surface surface = previewSurface;
        // Returns without reporting anything: with no previewSurface, or after a stop, no session
        // is made.
        if (camera == null || surface == null || closed) {
            return;
        }
        try {
            camera.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                    try {
                        // A single-target record request, repeated with no capture callback, so
                        // frames flow into the surface until the session closes.
                        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        builder.addTarget(surface);
                        captureSession.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException | IllegalStateException e) {
                        fail();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    fail();
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            fail();
        }
    }

    /** Tells the listener of a camera failure, unless the camera was stopped. */
    public void fail() {
        if (!closed && listener != null) {
            listener.postFirst();
        }
    }

    /** Closes the session and the camera; start opens it again. */
    public void stop() {
        // closed is set first so callbacks that run during teardown neither keep a device nor
        // report a failure.
        closed = true;
        surfaceReady = false;
        // Each field is cleared before its object is closed, and the session is closed before the
        // device it belongs to.
        CameraCaptureSession captureSession = session;
        session = null;
        if (captureSession != null) {
            captureSession.close();
        }
        CameraDevice camera = device;
        device = null;
        if (camera != null) {
            camera.close();
        }
        if (thread != null) {
            // quitSafely lets messages already due on the camera thread run before the thread
            // ends.
            thread.quitSafely();
            thread = null;
        }
    }
}
