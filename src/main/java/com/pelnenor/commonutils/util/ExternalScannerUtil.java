/*
 * Stores and reads the external scanner's identity (type, action, class, package), availability
 * flags and sensor options. Getters fall back to false for flags and to CUSTOM for the type when
 * nothing is stored. setExternalParameters writes all identity fields and both availability flags
 * in one commit, and each other setter writes the single flag its matching getter reads. Writes
 * use commit, which blocks until the preferences are saved.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.ExternalScannerType;


/**
 * Reads and writes external scanner and sensor settings in the preferences returned by
 * AppPreferences.getPreferences. Keys come from string resources.
 */
public class ExternalScannerUtil {

    /**
     * Returns [type name, action]. The type defaults to CUSTOM's name and the action to null, so
     * index 1 may be null while index 0 never is.
     */
    public static String[] getExternalScannerActionName(Context context) {
        return new String[]{AppPreferences.getPreferences(context).getString(context.getString(R.string.external_scanner_type), ExternalScannerType.CUSTOM.name()),
                AppPreferences.getPreferences(context).getString(context.getString(R.string.external_scanner_action), null)};
    }

    /**
     * Returns [class, package] only when both are stored, otherwise null, so callers get both or
     * neither.
     */
    public static String[] getExternalScannerParameters(Context context) {
        String[] scannerParameters = new String[]{AppPreferences.getPreferences(context).getString(context.getString(R.string.external_scanner_cls), null),
                AppPreferences.getPreferences(context).getString(context.getString(R.string.external_scanner_pkg), null)};
        if (scannerParameters[0] == null || scannerParameters[1] == null) {
            return null;
        } else return scannerParameters;
    }

    public static boolean isExternalScannerAvailable(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(context.getString(R.string.external_scanner_availability), false);
    }

    public static boolean isExternalSensorAvailable(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(context.getString(R.string.external_sensor_availability), false);
    }

    public static boolean isFeedbackAllEvents(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(context.getString(R.string.external_scanner_feedback), false);
    }

    /**
     * True means the sensor triggers above its threshold; set by setExternalSensorAboveThreshold.
     */
    public static boolean isSenseAboveThreshold(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(context.getString(R.string.external_sensor_threshold_direction), false);
    }

    /**
     * Shares its key with setExternalSensorCaptureOrder: true means sensing happens after capture.
     */
    public static boolean isSenseAfterCapture(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(context.getString(R.string.external_scanner_capture_order), false);
    }

    public static boolean isSensorEnable(Context context) {
        return AppPreferences.getPreferences(context).getBoolean(context.getString(R.string.external_sensor_enable), false);
    }

    /**
     * All six values go in one commit. A null scanner type throws before commit, so nothing is
     * saved, and a null cls or pkg removes that key, so getExternalScannerParameters then returns
     * null.
     */
    public static void setExternalParameters(Context context, String cls, String pkg, String externalScannerAction, ExternalScannerType externalScannerType, boolean externalScannerAvailable, boolean externalSensorAvailable) {
        SharedPreferences.Editor edit = AppPreferences.getPreferences(context).edit();
        edit.putString(context.getString(R.string.external_scanner_action), externalScannerAction);
        edit.putString(context.getString(R.string.external_scanner_cls), cls);
        edit.putString(context.getString(R.string.external_scanner_pkg), pkg);
        edit.putBoolean(context.getString(R.string.external_scanner_availability), externalScannerAvailable);
        edit.putBoolean(context.getString(R.string.external_sensor_availability), externalSensorAvailable);
        edit.putString(context.getString(R.string.external_scanner_type), externalScannerType.name());
        edit.commit();
    }

    /**
     * Read back by isFeedbackAllEvents; the commit result is ignored.
     */
    public static void setExternalScannerFeedback(Context context, boolean isFeedbackAllEvent) {
        SharedPreferences.Editor edit = AppPreferences.getPreferences(context).edit();
        edit.putBoolean(context.getString(R.string.external_scanner_feedback), isFeedbackAllEvent);
        edit.commit();
    }

    public static void setExternalSensorAboveThreshold(Context context, boolean isAboveThreshold) {
        SharedPreferences.Editor edit = AppPreferences.getPreferences(context).edit();
        edit.putBoolean(context.getString(R.string.external_sensor_threshold_direction), isAboveThreshold);
        edit.commit();
    }

    public static void setExternalSensorCaptureOrder(Context context, boolean isCaptureAfter) {
        SharedPreferences.Editor edit = AppPreferences.getPreferences(context).edit();
        edit.putBoolean(context.getString(R.string.external_scanner_capture_order), isCaptureAfter);
        edit.commit();
    }

    public static void setSensorEnable(Context context, boolean isEnable) {
        SharedPreferences.Editor edit = AppPreferences.getPreferences(context).edit();
        edit.putBoolean(context.getString(R.string.external_sensor_enable), isEnable);
        edit.commit();
    }
}
