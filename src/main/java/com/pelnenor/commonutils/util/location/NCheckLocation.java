/*
 * Snapshot of a position with an optional address, a source, and an accuracy that is kept only
 * when the fix reports one. The Location-based constructors narrow double coordinates and altitude
 * to float, so fine precision from the platform fix is not preserved.
 */
package com.pelnenor.commonutils.util.location;

import android.location.Location;

import com.pelnenor.commonutils.bo.LocationSource;

public class NCheckLocation {
    private float accuracy;
    private float altitude;
    private String address;
    private float latitude;
    private float longitude;
    private LocationSource locationSource;
    /**
     * While false, accuracy stays 0 and carries no meaning.
     */
    private boolean hasAccuracy = false;

    /**
     * Accuracy is never set here, so hasAccuracy stays false.
     */
    public NCheckLocation(float latitude, float longitude, float altitude, String address, LocationSource locationSource) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.address = address;
        this.locationSource = locationSource;
    }

    public NCheckLocation(Location location, String address) {
        // The source is always GPS, whatever provider produced the Location.
        this((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), address, LocationSource.GPS);
        hasAccuracy = location.hasAccuracy();
        // Accuracy is read only when the fix reports one; otherwise it stays 0.
        if (hasAccuracy) {
            accuracy = location.getAccuracy();
        }
    }

    /**
     * Same as the two-argument form, with a null address.
     */
    public NCheckLocation(Location location) {
        this((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), null, LocationSource.GPS);
        hasAccuracy = location.hasAccuracy();
        if (hasAccuracy) {
            accuracy = location.getAccuracy();
        }
    }

    /**
     * Unlike the other Location constructors, accuracy is not copied, so hasAccuracy stays false
     * even when the fix has one.
     */
    public NCheckLocation(Location location, String address, LocationSource locationSource) {
        latitude = (float) location.getLatitude();
        longitude = (float) location.getLongitude();
        altitude = (float) location.getAltitude();
        this.address = address;
        this.locationSource = locationSource;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getAddress() {
        return address;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public LocationSource getLocationSource() {
        return locationSource;
    }

    public float getLongitude() {
        return longitude;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }
}
