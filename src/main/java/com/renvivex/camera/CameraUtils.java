package com.renvivex.camera;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {

    /**
     * The supported size whose aspect ratio is nearest to width x height; among equal ratios the
     * one nearest in area.
     */
    public static Camera.Size findBestPreviewSize(List<Camera.Size> sizes, int width, int height) {
        float ratio = (float) width / height;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (best == null) {
                best = size;
                continue;
            }
            float diff = Math.abs((float) size.width / size.height - ratio);
            float bestDiff = Math.abs((float) best.width / best.height - ratio);
            if (diff < bestDiff || (diff == bestDiff && Math.abs(size.width * size.height - width * height)
                    < Math.abs(best.width * best.height - width * height))) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Without the camera permission an opened camera refuses its parameters.
     */
    public static boolean hasPermission(Camera camera) {
        try {
            return camera.getParameters() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
