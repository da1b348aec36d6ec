/*
 * Location back end on the platform LocationManager that never subscribes to updates. It reads the
 * last known network-provider fix only when asked. The GPS_REQUIREMENT device setting decides
 * whether that fix, a predefined location or null is returned. The address is always an empty
 * string, and the callback fires once, from the constructor.
 */
package com.pelnenor.commonutils.util.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.GPSRequirementKey;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventToast;

public class NativeLocationManagerImpl implements LocationManager {

    private android.location.LocationManager locationManager;


    public NativeLocationManagerImpl(final Context context, LocationManagerCallBack locationManagerCallBack) {
        locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The callback runs right away because no later updates arrive, and it must be non-null.
        locationManagerCallBack.locationUpdateReceived();
    }

    /**
     * With ALWAYS_GPS the result is the fix or null. GPS_PREFERED gives the fix when present and
     * the predefined location otherwise. Any other value gives the predefined location, which may
     * itself be null.
     */
    private NCheckLocation getLocation(Context context, Location location) {
        // Enum valueOf throws IllegalArgumentException if the stored setting matches no constant
        // name.
        GPSRequirementKey gpsRequirementKey = GPSRequirementKey.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.GPS_REQUIREMENT));
        NCheckLocation nCheckLocation;
        // accept gps location if gps required
        if (gpsRequirementKey == GPSRequirementKey.ALWAYS_GPS) {
            // accept gps location if it exists, otherwise reject user
            nCheckLocation = (location != null) ? new NCheckLocation(location, "") : null;
        } else {
            //gps optional
            nCheckLocation = (gpsRequirementKey == GPSRequirementKey.GPS_PREFERED && location != null) ? new NCheckLocation(location, "") : AppSettings.getPredefinedLocation(context);
        }
        return nCheckLocation;


    }

    @Override
    public String getAddress() {
        return "";
    }

    @Override
    public NCheckLocation getCurrentBestLocation(Context context) {
        try {
            // Only the network provider is read. If the location permission is missing, a
            // SecurityException is thrown and null is returned; this method ignores the GPS
            // requirement setting.
            Location location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                return new NCheckLocation(location, "");
            } else {
                return null;
            }
        } catch (SecurityException securityException) {
            return null;
        }
    }

    @Override
    public NCheckLocation getCurrentBestNCheckLocation(Context context) {
        Location location;
        try {
            location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException securityException) {
            return null;
        }
        // A null fix still goes through getLocation, so GPS_PREFERED falls back to the predefined
        // location.
        return getLocation(context, location);
    }

    @Override
    public boolean restartLocationUpdates(Activity activity) {

        // Nothing is started here. In ALWAYS_PREDEFINED mode a missing predefined location only
        // raises an error toast, and the method returns true in every case.
        if (GPSRequirementKey.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.GPS_REQUIREMENT)) == GPSRequirementKey.ALWAYS_PREDEFINED) {
            if (AppSettings.getPredefinedLocation(activity) == null) {
                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.predefined_location_is_not_defined, activity);
            }
            return true;
        }

        return true;
    }

    @Override
    public void stopLocationUpdates() {
        // do nothing
    }
}
