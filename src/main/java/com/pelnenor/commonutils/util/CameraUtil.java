/*
 * Helpers for the legacy android.hardware.Camera API: they choose a preview size, compute display
 * orientation angles, size a preview view and check the camera permission. Size choice matches the
 * camera's supported preview sizes against its supported picture sizes. getPreviewSize first looks
 * for an exact requested width and height, and otherwise falls back to the largest size that both
 * lists share. getResolutions builds the full list of those shared sizes, which a caller can offer
 * for selection and later pass back to getPreviewSize as a resolution pair.
 */
package com.pelnenor.commonutils.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraUtil {
    private static final String LOG_TAG = CameraUtil.class.getSimpleName();

    /**
     * Returns the largest preview size that is also a picture size, or null when the two lists
     * share none.
     */
    public static Camera.Size getBestPreviewSize(Camera.Parameters parameters, Display display) {
        return getBestPreviewSize(parameters.getSupportedPreviewSizes(), parameters.getSupportedPictureSizes(), display);
    }

    /**
     * rotation is a quarter-turn count, so it is multiplied by 90. Example: a back camera with
     * orientation 90 and rotation 1 gives (90 - 90 + 360) % 360 = 0, and a front camera with
     * orientation 270 and rotation 1 gives 360 - (270 + 90) % 360 = 0.
     */
    public static int getCameraDisplayOrientation(Camera.CameraInfo info, int rotation) {
        int degrees = rotation * 90;
        int result = 0;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // For the front camera the summed angle is turned the other way, and the outer % 360
            // maps 360 back to 0.
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        LoggerUtil.log(LOG_TAG, "getCameraDisplayOrientation angle: " + result);
        return result;
    }

    /**
     * Sorts both lists in place, so the caller's lists from Camera.Parameters end up ordered by
     * area, largest first.
     */
    private static Camera.Size getBestPreviewSize(List<Camera.Size> previewSizes, List<Camera.Size> pictureSizes, Display display) {
        Camera.Size previewSize = null;
        Point point = new Point();
        display.getSize(point);
        // Width is the longer screen side and height the shorter, whatever the device orientation;
        // both are only logged.
        int width = Math.max(point.x, point.y);
        int height = Math.min(point.x, point.y);

        LoggerUtil.log(LOG_TAG, "Display Width: " + width + " Height: " + height);
        Collections.sort(previewSizes, (lhs, rhs) -> rhs.height * rhs.width - lhs.height * lhs.width);
        Collections.sort(pictureSizes, (lhs, rhs) -> rhs.height * rhs.width - lhs.height * lhs.width);

        for (Camera.Size currentSize : previewSizes) {
            LoggerUtil.log(LOG_TAG, "Checking preview Size:  Width: " + currentSize.width + " Height: " + currentSize.height);
            for (Camera.Size pictSize : pictureSizes) {
                LoggerUtil.log(LOG_TAG, "   Checking picture Size:  Width: " + pictSize.width + " Height: " + pictSize.height);
                // Because both lists run from largest to smallest, the first exact match is the
                // largest size the two lists share.
                if (currentSize.height == pictSize.height && currentSize.width == pictSize.width) {
                    previewSize = currentSize;

                    return previewSize;
                }
            }
        }

        return previewSize;
    }

    /**
     * Same arithmetic as the two-argument overload, but baseRotation takes the place of
     * info.orientation; only info.facing is read from info.
     */
    public static int getCameraDisplayOrientation(Camera.CameraInfo info, int baseRotation, int rotation) {
        int degrees = rotation * 90;
        int result = 0;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (baseRotation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (baseRotation - degrees + 360) % 360;
        }
        LoggerUtil.log(LOG_TAG, "getCameraDisplayOrientation result: " + result);
        return result;
    }

    public static boolean checkPermissions(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fits the preview's aspect ratio inside width by height. Example: preview 640x480, box
     * 1080x1920 and rotation 0: the preview sides swap to 480x640, temp = 1080 * 480 / 640 = 810,
     * which is not above 1920, so the result is 1080x810.
     */
    public static Point getLayoutParameters(int previewWidth, int previewHeight, int width, int height, int rotation) {
        Point point = new Point();
        int temp = 0;
        // Near 0 or 180 degrees the preview's sides are swapped, so its aspect ratio is taken as
        // height over width.
        if (rotation < 45 || rotation > 315 || rotation > 135 && rotation < 225) {
            temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }
        temp = width * previewWidth / previewHeight;
        // When the scaled height would overflow the box, height is kept and width is scaled down
        // instead.
        if (temp > height) {
            width = previewHeight * height / previewWidth;
        } else {
            height = temp;
        }

        point.x = width;
        point.y = height;
        LoggerUtil.log(LOG_TAG, "Selected Layout Params: Width: " + point.x + " Height: " + point.y);

        return point;
    }

    /**
     * resolution[0] is the width and resolution[1] the height; with no exact match the largest
     * shared size is used.
     */
    public static Camera.Size getPreviewSize(Camera.Parameters cameraParameters, Display display, int[] resolution) {
        for (Camera.Size currentSize : cameraParameters.getSupportedPreviewSizes()) {
            if (currentSize.height == resolution[1] &&
                    currentSize.width == resolution[0]) {
                return currentSize;
            }
        }

        return getBestPreviewSize(cameraParameters.getSupportedPreviewSizes(), cameraParameters.getSupportedPictureSizes(), display);
    }

    public static List<CameraResolution> getResolutions(Camera.Parameters params) {
        List<CameraResolution> cameraResolutions = new ArrayList<CameraResolution>();
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

        for (Camera.Size currentSize : previewSizes) {
            for (Camera.Size pictSize : pictureSizes) {
                if (currentSize.height == pictSize.height && currentSize.width == pictSize.width) {
                    CameraResolution cameraResolution = new CameraResolution(currentSize.width, currentSize.height);
                    // Duplicates are detected with List.contains, which uses
                    // CameraResolution.equals; the inner loop stops only after a size is added.
                    if (!cameraResolutions.contains(cameraResolution)) {
                        cameraResolutions.add(cameraResolution);
                        break;
                    }
                }
            }
        }

        return cameraResolutions;
    }
}
