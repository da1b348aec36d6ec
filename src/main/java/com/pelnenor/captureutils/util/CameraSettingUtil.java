package com.pelnenor.captureutils.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.preference.PreferenceManager;

import com.pelnenor.captureutils.R;

public class CameraSettingUtil {
    private static SharedPreferences sharedPreferences;
    public static int[] getBarcodeCamResolution(Context context) {
        int cameraFacing=CameraSettingUtil.getCurrentBarcodeCameraFacing(context);
        int width = sharedPreferences.getInt(context.getString(R.string.barcode_resolution_w,cameraFacing), 0);
        int height = sharedPreferences.getInt(context.getString(R.string.barcode_resolution_h,cameraFacing), 0);
        return new int[]{width, height};
    }

    public static int getCurrentBarcodeCameraFacing(Context context) {
        return sharedPreferences.getInt(context.getString(R.string.barcode_camera_facing), CameraCharacteristics.LENS_FACING_BACK);
    }

    public static int getCurrentFaceCameraFacing(Context context) {
        return sharedPreferences.getInt(context.getString(R.string.face_camera_facing), CameraCharacteristics.LENS_FACING_FRONT);
    }

    public static String getCurrentStreamFaceCamera(Context context) {
        return sharedPreferences.getString(context.getString(R.string.face_stream_camera_facing), null);
    }

    public static int[] getFaceCamResolution(Context context) {
        int cameraFacing=CameraSettingUtil.getCurrentFaceCameraFacing(context);
        int width = sharedPreferences.getInt(context.getString(R.string.face_resolution_w, cameraFacing), 0);
        int height = sharedPreferences.getInt(context.getString(R.string.facet_resolution_h, cameraFacing), 0);
        return new int[]{width, height};
    }

    public static String getStreamCaptureResolution(Context context, String cameraId) {
        return sharedPreferences.getString(context.getString(R.string.stream_capture_resolution, cameraId), "");
    }

    public static void initialize(Context context ) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isMultifaceEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.multiaface_enable), false);
    }

    public static boolean isShutterSoundEnabled(Context context) {
        return sharedPreferences.getBoolean(context.getString(R.string.capture_sound_key), true);
    }

    public static void setBarcodeCameraResolution(Context context, int w, int h) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int cameraFacing=CameraSettingUtil.getCurrentBarcodeCameraFacing(context);
        editor.putInt(context.getString(R.string.barcode_resolution_w,cameraFacing), w);
        editor.putInt(context.getString(R.string.barcode_resolution_h, cameraFacing), h);
        editor.commit();
    }

    public static void setCheckoutNotificationFalse(Context context) {
       SharedPreferences.Editor editor = sharedPreferences.edit();
       editor.putBoolean(context.getString(R.string.checkout_notification), false);
       editor.commit();
    }

    public static void setCurrentBarcodeCameraFacing(Context context, int facing) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(context.getString(R.string.barcode_camera_facing), facing);
        editor.commit();
    }

    public static void setCurrentFaceCameraFacing(Context context, int facing) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(context.getString(R.string.face_camera_facing), facing);
        editor.commit();
    }
    public static void setCurrentStreamFaceCamera(Context context, String cameraId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.face_stream_camera_facing), cameraId);
        editor.commit();
    }

    public static void setFaceCameraResolution(Context context, int w, int h) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int cameraFacing=CameraSettingUtil.getCurrentFaceCameraFacing(context);
        editor.putInt(context.getString(R.string.face_resolution_w,cameraFacing), w);
        editor.putInt(context.getString(R.string.facet_resolution_h, cameraFacing), h);
        editor.commit();
    }

    public static void setMultiFaceMode(Context context, boolean isMultifaceEnabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.multiaface_enable), isMultifaceEnabled);
        editor.commit();
    }

    public static void setStreamCaptureResolution(Context context, String cameraId, String streamCaptureResolution) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getString(R.string.stream_capture_resolution, cameraId), streamCaptureResolution);
        editor.commit();
    }
}
