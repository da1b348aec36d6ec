/*
 * Static helpers for the legacy android.hardware.Camera API: choosing preview sizes that are also
 * picture sizes, computing display and client rotation angles, fitting a preview into the screen,
 * checking camera permission, and cycling stored camera ids. The size helpers read supported sizes
 * from Camera.Parameters. The switch helpers keep the chosen camera index in default shared
 * preferences and count cameras through the camera2 CameraManager. getPreviewSize falls back to
 * getBestPreviewSize when the requested size is not supported.
 */
package com.pelnenor.captureutils.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.preference.PreferenceManager;
import android.view.Display;

import androidx.core.content.ContextCompat;

import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.util.CameraResolution;
import com.pelnenor.commonutils.util.LoggerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraOldUtil {
    private static final String LOG_TAG = CameraUtil.class.getSimpleName();

    /**
     * Delegates with the parameters' preview and picture size lists and the display.
     */
    public static Camera.Size getBestPreviewSize(Camera.Parameters parameters, Display display) {
        return getBestPreviewSize(parameters.getSupportedPreviewSizes(), parameters.getSupportedPictureSizes(), display);
    }

    /**
     * A front-facing camera is mirrored. displayRotation is a quarter-turn count from 0 to 3. For
     * example, a back camera with orientation 90 and rotation 1 gives (90-90+360)%360 = 0.
     */
    public static int getCameraDisplayOrientation(int cameraFacing, int cameraOrientation, int displayRotation) {
        int degrees = 90 * displayRotation;
        int angle;

        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (360 - (cameraOrientation + degrees) % 360) % 360;
        } else {
            angle = (cameraOrientation - degrees + 360) % 360;
        }

        LoggerUtil.log(LOG_TAG, "getCameraDisplayOrientation result: " + angle);

        return angle;
    }

    /**
     * Both lists are sorted in place, largest area first, so the first preview size with an exact
     * picture-size match is the largest shared size; null when none match. For example, previews
     * 1920x1080 and 1280x720 with only a 1280x720 picture size return 1280x720.
     */
    private static Camera.Size getBestPreviewSize(List<Camera.Size> cameraSizes, List<Camera.Size> pictureSizes, Display display) {
        Camera.Size bestSize = null;

        Point size = new Point();
        display.getSize(size);

        // Longer and shorter screen sides, whatever the current orientation.
        int sWidth = Math.max(size.x, size.y);
        int sHeight = Math.min(size.x, size.y);

        LoggerUtil.log(LOG_TAG, "Display Width: " + sWidth + " Height: " + sHeight);

        // Largest area first
        Comparator<Camera.Size> comparator = new Comparator<Camera.Size>() {
            public int compare(Camera.Size size1, Camera.Size size2) {
                // Descending area: a positive result places size1 after a larger size2.
                return size2.height * size2.width - size1.height * size1.width;
            }
        };

        Collections.sort(cameraSizes, comparator);
        Collections.sort(pictureSizes, comparator);

        boolean best = false;
        for (Camera.Size curSize : cameraSizes) {
            LoggerUtil.log(LOG_TAG, "Checking preview Size:  " +
                    "Width: " + curSize.width +
                    " Height: " + curSize.height);
            for (Camera.Size pictureSize : pictureSizes) {
                LoggerUtil.log(LOG_TAG, "   Checking picture Size:  " +
                        "Width: " + pictureSize.width +
                        " Height: " + pictureSize.height);

                if (curSize.height == pictureSize.height && curSize.width == pictureSize.width) {
                    best = true;
                    break;
                }
            }

            if (best) {
                bestSize = curSize;
                break;
            }
        }

        return bestSize;
    }


    /**
     * Same result as the overload taking facing and orientation: a front camera at 270 with
     * rotation 0 gives (360 - 270) % 360 = 90.
     */
    public static int getCameraDisplayOrientation(Camera.CameraInfo info, int rotation) {
        int degrees = rotation * 90;
        if(info.facing== Camera.CameraInfo.CAMERA_FACING_FRONT){
            degrees = (info.orientation + degrees) % 360;
            degrees= (360-degrees) % 360;
        }else{
            degrees = (info.orientation - degrees + 360) % 360;
        }


        LoggerUtil.log(LOG_TAG, "getCameraDisplayOrientation angle: " + degrees);

        return degrees;
    }


    /**
     * True only when the CAMERA runtime permission is granted.
     */
    public static boolean checkPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity , Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Folds an angle from 0 to 359 into the range -179 to 180, then negates it for a back camera;
     * 270 gives -90 for the front camera and 90 for the back.
     */
    public static int getBiometricClientAngle(int angle, int cameraFacing) {
        int orientation = angle;
        if (orientation > 180) {
            orientation = 360 - orientation;
            orientation *= -1;
        }

        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return orientation;
        } else {
            return -1 * orientation;
        }
    }

    public static Point getLayoutParameters(int width, int height, int screenWidth, int screenHeight, int orientation) {
        int previewWidth = width;
        int previewHeight = height;

        // Swaps width and height when orientation is within 45 degrees of 0 or 180, bounds
        // exclusive, so the preview is measured in the screen's frame.
        if (orientation < 45 || orientation > 315 || (orientation > 135 && orientation < 225)) {
            previewWidth = height;
            previewHeight = width;
        }

        // Fills the screen width first and falls back to the full height when that would be too
        // tall: a 1280x720 preview at orientation 0 on a 1080x1920 screen becomes 720 by 1280
        // after the swap and yields 1080 by 607.
        int calculatedWidth = screenWidth;
        int calculatedHeight = (screenWidth * previewWidth) / previewHeight;
        if (calculatedHeight > screenHeight) {
            calculatedWidth = (previewHeight * screenHeight) / previewWidth;
            calculatedHeight = screenHeight;
        }

        Point point = new Point();
        point.x = calculatedWidth;
        point.y = calculatedHeight;

        LoggerUtil.log(LOG_TAG, "Selected Layout Params: " + "Width: " + point.x + " Height: " + point.y);

        return point;
    }

    /**
     * cameraSize holds width at index 0 and height at index 1; an exact supported match wins,
     * otherwise the largest shared preview-and-picture size is used, which can be null.
     */
    public static Camera.Size getPreviewSize(Camera.Parameters params, Display display, int[] cameraSize) {
        for (Camera.Size cameraPreviewSize : params.getSupportedPreviewSizes()) {
            if (cameraPreviewSize.height == cameraSize[1] && cameraPreviewSize.width == cameraSize[0]) {
                return cameraPreviewSize;
            }
        }

        return CameraOldUtil.getBestPreviewSize(params, display);
    }

    /**
     * Lists preview sizes that are also picture sizes, in preview-list order, adding each at most
     * once as judged by CameraResolution equality.
     */
    public static List<CameraResolution> getResolutions(Camera.Parameters params) {

        List<CameraResolution> resList = new ArrayList<>();
        final List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        final List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

        for (Camera.Size pSize : previewSizes) {
            for (Camera.Size picSize : pictureSizes) {
                if (picSize.height == pSize.height && picSize.width == pSize.width) {
                    CameraResolution resolution = new CameraResolution(pSize.width, pSize.height);
                    if (!resList.contains(resolution)) {
                        resList.add(resolution);
                        break;
                    }
                }
            }
        }

        return resList;
    }

    /**
     * Advances the stored barcode camera index to the next camera id, wrapping to 0 past the last:
     * with two cameras, 1 becomes 0. With no cameras the index is stored unchanged, and on
     * CameraAccessException nothing is stored.
     */
    public static void switchBarcodeCamera(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int id = sharedPreferences.getInt(context.getString(R.string.camera_id_barcode_key), 0);

        CameraManager mCameraManager = (CameraManager) context.getApplicationContext()
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            int size = mCameraManager.getCameraIdList().length;
            if (size > 0) {
                id++;
                id = id % size;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(context.getString(R.string.camera_id_barcode_key), id);
            // commit writes synchronously, so the new index is in place when the method returns.
            editor.commit();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same cycling as switchBarcodeCamera, but under the main camera index key.
     */
    public static void switchCamera(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int id = sharedPreferences.getInt(context.getString(R.string.camera_id_key), 0);

        CameraManager mCameraManager = (CameraManager) context.getApplicationContext()
                .getSystemService(Context.CAMERA_SERVICE);
        try {
            int size = mCameraManager.getCameraIdList().length;
            if (size > 0) {
                id++;
                id = id % size;
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(context.getString(R.string.camera_id_key), id);
            editor.commit();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
