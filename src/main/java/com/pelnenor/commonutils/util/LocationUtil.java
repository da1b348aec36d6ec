/*
 * Geographic helpers that decide whether a device location lies inside any configured restricted
 * circle, plus checks for location settings and Play services. Distances come from the haversine
 * formula in calculateDistance and are compared with each RestrictedLocation's radius in metres.
 * checkInsideRestrictedAreaWithInfo also widens each radius by a small tolerance and ignores
 * matches whose reported GPS accuracy is too coarse. It returns a LocationRestrictionInfo
 * describing the nearest area.
 */
package com.pelnenor.commonutils.util;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelnenor.commonutils.bo.RestrictedLocation;
import com.pelnenor.commonutils.util.location.LocationRestrictionInfo;
import com.pelnenor.commonutils.util.location.NCheckLocation;

import java.util.Collection;

public class LocationUtil {
    private static final String LOG_TAG = LocationUtil.class.getSimpleName();
    /**
     * Mean Earth radius in metres, so calculateDistance returns metres.
     */
    private static final int EARTH_RADIUS = 6371000;
    /**
     * Upper bound for the extra margin added to a restricted radius.
     */
    private static final int LOCATION_ACCURACY_MIN_TOLARENCE = 20; // 20 Meters min

    /**
     * Great-circle distance by the haversine formula. Note the argument order: both latitudes come
     * first, then both longitudes.
     */
    public static double calculateDistance(double lat1, double lat2, double lng1, double lng2) {

        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lng2 - lng1);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = EARTH_RADIUS * c;

        return d;
    }

    /**
     * Returns true when the list is null or empty, false when the location is null, and otherwise
     * true only if some area's centre is closer than its radius.
     */
    public static boolean checkInsideRestrictedArea(NCheckLocation currentLocation, Collection<RestrictedLocation> restrictedList) {

        boolean isInRestrictedArea = false;

        if (restrictedList == null || restrictedList.isEmpty()) return true;
        if (currentLocation == null) return false;

        LoggerUtil.log(LOG_TAG, "Checking current location:" + currentLocation.toString());
        LoggerUtil.log(LOG_TAG, "Number of restricted areas:" + restrictedList.size());

        for (RestrictedLocation location : restrictedList) {

            LoggerUtil.log(LOG_TAG, "Checking for geolocation: "
                    + location.getLongitude() + " "
                    + location.getLatitude() + " "
                    + location.getRadius());

            double distance = LocationUtil.calculateDistance(location.getLatitude(),
                    currentLocation.getLatitude(),
                    location.getLongitude(),
                    currentLocation.getLongitude());

            LoggerUtil.log(LOG_TAG, "Distance:" + distance);

            if (distance < location.getRadius()) {
                isInRestrictedArea = true;
                break;
            }
        }

        return isInRestrictedArea;
    }

    /**
     * Scans every area, keeping the nearest one for the report, and returns early with a
     * restricted result at the first area the device is reliably inside.
     */
    public static LocationRestrictionInfo checkInsideRestrictedAreaWithInfo(NCheckLocation currentLocation, Collection<RestrictedLocation> restrictedList) {
        if (restrictedList == null || restrictedList.isEmpty())
            return new LocationRestrictionInfo(currentLocation);
        // Without a location, only the bypass flag is reported.
        if (currentLocation == null)
            return new LocationRestrictionInfo(isBypassAllowed(restrictedList));
        RestrictedLocation nearestLocation = null;
        long nearestDistance = Long.MAX_VALUE;
        boolean isBadGPS;
        int tolerance;
        for (RestrictedLocation location : restrictedList) {
            double distance = LocationUtil.calculateDistance(location.getLatitude(),
                    currentLocation.getLatitude(),
                    location.getLongitude(),
                    currentLocation.getLongitude());
            if (nearestDistance > distance) {
                // Distance is truncated to whole metres when stored.
                nearestDistance = (long) distance;
                nearestLocation = location;
            }
            // Tolerance is 10% of the radius, capped at 20 m: radius 100 gives 10, radius 500
            // gives 20.
            tolerance = (int) Math.min(LOCATION_ACCURACY_MIN_TOLARENCE, (int) location.getRadius() * 0.1);
            if (distance < location.getRadius() + tolerance) {
                // A match counts as bad GPS when the accuracy circle reaches past the widened
                // edge. Example: radius 100, distance 95 and tolerance 10 give 100 - 95 + 10 = 15,
                // so an accuracy of 20 skips this area.
                isBadGPS = ((currentLocation.hasAccuracy() && currentLocation.getAccuracy() >= location.getRadius() - distance + tolerance));
                if (isBadGPS) continue;
                return new LocationRestrictionInfo(true, isBypassAllowed(restrictedList), nearestLocation.getLatitude(), nearestLocation.getLongitude(), currentLocation, (nearestLocation.getRadius() - (nearestDistance - LOCATION_ACCURACY_MIN_TOLARENCE)), nearestDistance, nearestLocation.getRadius());
            }
        }
        // Reached when no area matched reliably; it still reports the nearest area found by the
        // loop.
        return new LocationRestrictionInfo(false, isBypassAllowed(restrictedList), nearestLocation.getLatitude(), nearestLocation.getLongitude(), currentLocation, (nearestLocation.getRadius() - (nearestDistance - LOCATION_ACCURACY_MIN_TOLARENCE)), nearestDistance, nearestLocation.getRadius());
    }

    /**
     * True if at least one area allows bypass; it iterates the collection, so it needs a non-null
     * argument.
     */
    public static boolean isBypassAllowed(Collection<RestrictedLocation> restrictedAreas) {
        for (RestrictedLocation location : restrictedAreas) {
            if (location.isAllowBypass()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLocationServiceEnabled(Context context) {
        boolean enabled = false;
        try {
            // Reads the system location mode; a missing setting leaves the result false.
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            enabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Reports only whether the network location provider is enabled; any failure yields false.
     */
    public static boolean checkLocationProviderAvailability(Context context) {
        try {
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                LoggerUtil.log(LOG_TAG, "checkLocationProviderAvailability  exception :", e);
                return false;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * True when there is at least one restricted area, which is the opposite of the empty-list
     * case in checkInsideRestrictedArea.
     */
    public static boolean isRestricted(Collection<RestrictedLocation> restrictedList) {
        return (restrictedList != null && !restrictedList.isEmpty());
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS counts as unavailable, including ones the user could
        // resolve.
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

}
