/*
 * Plain bean with one getter and setter per field and no checks, so any latitude, longitude or
 * radius is kept as set.
 */
package com.pelnenor.commonutils.bo;

/**
 * Circular area, centre and radius in metres, inside which events are allowed.
 */
public class RestrictedLocation {

    private double latitude;

    private double longitude;

    /**
     * A long, so the radius is in whole metres; it is 0 when never set.
     */
    private long radius;

    private boolean allowBypass;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRadius() {
        return radius;
    }

    public boolean isAllowBypass() {
        return allowBypass;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRadius(long radius) {
        this.radius = radius;
    }

    public void setAllowBypass(boolean allowBypass) {
        this.allowBypass = allowBypass;
    }
}
