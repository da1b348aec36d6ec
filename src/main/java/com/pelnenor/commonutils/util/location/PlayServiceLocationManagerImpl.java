/*
 * Location back end on the fused location provider. restartLocationUpdates checks permission, the
 * location service and device settings, then subscribes to high-accuracy updates requested every
 * 30 s and delivered at most every 10 s. Each result replaces a cached fix and reverse-geocodes
 * its address on a new thread. The cached fix and address are static, so every instance shares and
 * overwrites them. Readers drop a fix older than one minute, and getCurrentBestNCheckLocation then
 * uses the GPS_REQUIREMENT setting to pick the fix, a predefined location or null.
 */
package com.pelnenor.commonutils.util.location;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.pelnenor.commonutils.R;
import com.pelnenor.commonutils.bo.GPSRequirementKey;
import com.pelnenor.commonutils.bo.SettingsKey;
import com.pelnenor.commonutils.util.AppSettings;
import com.pelnenor.commonutils.util.DeviceSettings;
import com.pelnenor.commonutils.util.EventToast;
import com.pelnenor.commonutils.util.LocationUtil;
import com.pelnenor.commonutils.util.LoggerUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayServiceLocationManagerImpl implements LocationManager {

    private static final String LOG_TAG = "PlayServiceLocationManagerImpl";
    /**
     * Holds the last geocoded address line. It is null until a lookup succeeds and may describe an
     * earlier fix than currentBestLocation while a lookup is still running.
     */
    private static String address;
    /**
     * Shared across instances. It is written by the update callback and the last-location seed,
     * and set to null by readers once stale.
     */
    private static Location currentBestLocation;
    /**
     * In milliseconds: the provider may deliver updates this often, faster than the 30000 ms
     * requested interval.
     */
    private static final long FASTEST_INTERVAL = 10000;
    private static final long UPDATE_INTERVAL = 30000;


    private FusedLocationProviderClient mFusedLocationClient;
    private Geocoder geocoder;
    private SettingsClient locationSettinsClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;

    public PlayServiceLocationManagerImpl(Activity activity, LocationManagerCallBack locationManagerCallBack) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        // Locale.US sets the language of geocoded address lines, whatever the device locale.
        geocoder = new Geocoder(activity, Locale.US);
        locationSettinsClient = LocationServices.getSettingsClient(activity);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // A result without a location skips the cache and geocode but still notifies the
                // callback below.
                if (locationResult.getLastLocation() != null) {
                    LoggerUtil.log(LOG_TAG, "Location update received");
                    currentBestLocation = locationResult.getLastLocation();
                    // getFromLocation can block on network I/O, so each update starts a new thread
                    // instead of running the lookup on the main looper that delivers results.
                    Thread addressThread = new Thread(() -> {
                        try {
                            // This reads the shared field when the thread runs, so it may use a
                            // newer fix or null after a stale reset. The NullPointerException
                            // catch handles the null case.
                            List<Address> addresses = geocoder.getFromLocation(currentBestLocation.getLatitude(), currentBestLocation.getLongitude(), 1);
                            if (addresses != null && addresses.size() > 0) {
                                // Only the first line of the first match is kept; if no match
                                // returns, the previous address remains.
                                address = addresses.get(0).getAddressLine(0);
                            }
                        } catch (IOException | NullPointerException e) {
                            LoggerUtil.log(LOG_TAG, e.toString());
                        }
                    });
                    addressThread.start();
                }
                // Runs for every result, including one without a location.
                locationManagerCallBack.locationUpdateReceived();
            }
        };
        // The same request drives both the settings check and the subscription.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
        // cache the last known location
        mFusedLocationClient.getLastLocation().addOnSuccessListener(location -> currentBestLocation = location);
    }

    /**
     * Same selection rules as the native manager, except that a found fix carries the cached
     * address, which may be null.
     */
    private NCheckLocation getLocation(Context context, Location location) {
        GPSRequirementKey gpsRequirementKey = GPSRequirementKey.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.GPS_REQUIREMENT));
        NCheckLocation nCheckLocation;
        // accept gps location if gps required
        if (gpsRequirementKey == GPSRequirementKey.ALWAYS_GPS) {
            // accept gps location if it exists, otherwise reject user
            nCheckLocation = (location != null) ? new NCheckLocation(location, address) : null;
        } else {
            //gps optional
            nCheckLocation = (gpsRequirementKey == GPSRequirementKey.GPS_PREFERED && location != null) ? new NCheckLocation(location, address) : AppSettings.getPredefinedLocation(context);
        }
        return nCheckLocation;
    }

    /**
     * Returns -1 if the setting cannot be read, and the caller treats that as not high accuracy.
     */
    private int getLocationMode(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Runs the settings check for the stored request asynchronously and reports the result only to
     * the given listener.
     */
    public void checkLocationSettings(OnCompleteListener<LocationSettingsResponse> onCompleteListener) {
        locationSettinsClient.checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener(onCompleteListener);

    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public NCheckLocation getCurrentBestLocation(final Context context) {
        // Stale means older than 60 * 1000 = 60000 ms by the fix's own timestamp, so a fix taken
        // 75 s ago is dropped. The reset happens only with fine location permission granted;
        // without it, an old fix is still returned.
        if (currentBestLocation != null && System.currentTimeMillis() - currentBestLocation.getTime() > 60 * 1000 && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // location is old. cached location should be replaced
            currentBestLocation = null;
        }
        return (currentBestLocation != null) ? new NCheckLocation(currentBestLocation, address) : null;
    }

    @Override
    public NCheckLocation getCurrentBestNCheckLocation(final Context context) {
        // Same staleness rule as above. Clearing the shared cache affects every reader until the
        // next update arrives.
        if (currentBestLocation != null && System.currentTimeMillis() - currentBestLocation.getTime() > 60 * 1000 && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // location is old. cached location should be replaced
            currentBestLocation = null;
        }
        // A null cache falls back according to getLocation's rules.
        return getLocation(context, currentBestLocation);
    }

    @Override
    public boolean restartLocationUpdates(final Activity activity) {
        // false means no subscription was made.
        if (mFusedLocationClient == null) {
            return false;
        }
        final GPSRequirementKey gpsRequirementKey = GPSRequirementKey.valueOf(DeviceSettings.getDeviceSetting(SettingsKey.GPS_REQUIREMENT));
        if (gpsRequirementKey == GPSRequirementKey.ALWAYS_GPS || gpsRequirementKey == GPSRequirementKey.GPS_PREFERED) {
            // Granting either fine or coarse permission is enough to continue.
            if ((ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                LoggerUtil.log(LOG_TAG, "Location permission has not granted " + new Date());
                EventToast.showToast(EventToast.EventToastLevel.ERROR, R.string.location_permission_denied, activity);
                return false;
            } else if (!LocationUtil.isLocationServiceEnabled(activity)) {
                EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.location_service_not_enabled, activity);
                LoggerUtil.log(LOG_TAG, "Location service has disabled  " + new Date());
                return false;
            }
            boolean providerAvailable = LocationUtil.checkLocationProviderAvailability(activity);
            // A mode other than high accuracy, or an unavailable provider, only produces a
            // warning; updates are still requested below.
            if (getLocationMode(activity) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || !providerAvailable) {
                EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.location_high_accuracy_mode_disabled, activity);
                LoggerUtil.log(LOG_TAG, "Location high accuracy mode has disabled " + new Date());
            } else {
                LoggerUtil.log(LOG_TAG, "Location high accuracy mode has enabled " + new Date());
            }
        } else {
            // Predefined-location modes still subscribe below; a missing predefined location only
            // produces a warning.
            if (AppSettings.getPredefinedLocation(activity) == null) {
                EventToast.showToast(EventToast.EventToastLevel.WARN, R.string.predefined_location_is_not_defined, activity);
            }
        }
        LoggerUtil.log(LOG_TAG, "Location request made" + new Date());
        // The callback is removed first so each restart ends with a single fresh registration,
        // delivered on the main looper.
        mFusedLocationClient.removeLocationUpdates(locationCallback);
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        return true;
    }

    @Override
    public void stopLocationUpdates() {
        // The cached fix and address stay after stopping until a reader finds them stale.
        mFusedLocationClient.removeLocationUpdates(locationCallback);
    }
}
