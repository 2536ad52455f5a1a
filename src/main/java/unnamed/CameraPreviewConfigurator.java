/*
 * Turns a requested preview width and height into a supported camera output size and starts the
 * preview on a SurfaceTexture. The constructor opens one CameraController that every configure
 * call reuses. Callers set previewWidth, previewHeight and rotation first, because configure reads
 * them once per call. configure returns at once on a closed controller. Otherwise it matches the
 * request against the controller's output sizes, resizes the texture and swaps in a new Surface.
 * It then records rotation and readiness on the controller and starts it.
 */
package unnamed;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.util.Size;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 使用 {@code unnamed.CameraController} 设置相机相关参数。
 */
public final class CameraPreviewConfigurator {
    public final CameraController camera;
    /**
     * Always 1; copied onto the controller and passed to getOutputSizes and prepare on every
     * configure call.
     */
    public final int facing = 1;
    public int previewWidth;
    public int previewHeight;
    public int rotation;

    public CameraPreviewConfigurator(Context context) throws CameraAccessException {
        this.camera = new CameraController(context);
    }

    public final void configure(SurfaceTexture texture) {
        CameraController camera = this.camera;
        if (camera.closed) {
            return;
        }

        texture.setDefaultBufferSize(
                previewWidth,
                previewHeight
        );

        int rotation = this.rotation;
        int facing = this.facing;
        camera.facing = facing;

        Size realSize = new Size(
                previewWidth,
                previewHeight
        );
        // Sizes are fetched for the facing just assigned to the controller, so that assignment
        // must come first.
        Size[] sizes = camera.getOutputSizes(camera.facing);

        // 以横向（宽 >= 高）尺寸与相机支持的尺寸比较
        Size landscape;
        if (realSize.getWidth() < realSize.getHeight()) {
            landscape = new Size(realSize.getHeight(), realSize.getWidth());
        } else {
            landscape = realSize;
        }

        Size exactMatch = null;
        for (Size candidate : sizes) {
            if (Preconditions.areEqual(candidate, landscape)) {
                exactMatch = candidate;
                break;
            }
        }

        // On an exact match the landscape form is used, so a 720x1280 request yields a 1280x720
        // buffer.
        if (exactMatch != null) {
            realSize = landscape;
        } else {
            // 无完全匹配时，在同宽高比的尺寸中取排序后紧邻请求尺寸的一项
            float ratio = (float) landscape.getWidth() / landscape.getHeight();
            ArrayList<Size> sameRatio = new ArrayList<>();
            for (Size candidate : sizes) {
                // Exact float comparison: 1280x720 and 1920x1080 produce the same float and are
                // grouped, while ratios that round differently are not.
                if ((float) candidate.getWidth() / candidate.getHeight() == ratio) {
                    sameRatio.add(candidate);
                }
            }
            // With no same-ratio size, realSize keeps the request unchanged, in its original
            // orientation.
            if (!sameRatio.isEmpty()) {
                ArrayList<Size> ordered = new ArrayList<>(sameRatio);
                ordered.add(landscape);
                SizeComparator comparator = new SizeComparator(0);
                List<Size> sorted;
                if (ordered.size() <= 1) {
                    sorted = new ArrayList<>(ordered);
                } else {
                    Size[] array = ordered.toArray(new Size[0]);
                    if (array.length > 1) {
                        Arrays.sort(array, comparator);
                    }
                    sorted = Arrays.asList(array);
                }
                // sameRatio is non-empty, so the list holds at least two items and index + 1
                // exists when the request sorts first; otherwise the item just before it in
                // comparator order is taken.
                int index = sorted.indexOf(landscape);
                if (index > 0) {
                    realSize = sorted.get(index - 1);
                } else {
                    realSize = sorted.get(index + 1);
                }
            }
        }

        if (!camera.closed) {
            Surface oldSurface = camera.previewSurface;
            if (oldSurface != null) {
                oldSurface.release();
            }
        }

        // The texture takes the chosen size before the new Surface is built on it.
        texture.setDefaultBufferSize(
                realSize.getWidth(),
                realSize.getHeight()
        );

        camera.previewSurface = new Surface(texture);
        camera.rotation = rotation;
        camera.surfaceReady = true;

        // A start failure is reported to the camera's listener like any later camera failure.
        // The surface, rotation and surfaceReady are already set when this runs.
        try {
            camera.start(
                    CameraController.prepare(
                            camera,
                            facing
                    )
            );
        } catch (Exception error) {
            camera.fail();
        }
    }
}
