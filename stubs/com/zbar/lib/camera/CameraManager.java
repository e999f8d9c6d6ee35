// Stand-in for the zbar scanner library's CameraManager (not served by any registry): there is no
// camera here, so "opening" it only records the preview surface, and the preview size is the
// screen's, in landscape as a camera gives it.
package com.zbar.lib.camera;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {
    private static CameraManager cameraManager;
    private final Context context;
    private SurfaceHolder holder;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * Never throws here; the library's throws IOException when no camera opens.
     */
    public void openDriver(SurfaceHolder holder) throws IOException {
        this.holder = holder;
    }

    /**
     * The library's also releases the camera here.
     */
    public void closeDriver() {
        holder = null;
    }

    /**
     * The preview size, long side first.
     */
    public Point getCameraResolution() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }
}
