/*
 * Holds the outcome of checking a position against a location restriction: whether it was
 * accepted, restricted or bypassable, plus coordinates, accuracy, distance and radius. The three
 * constructors cover the unrestricted, restricted-without-location and fully evaluated cases, and
 * getters only read what they set.
 */
package com.pelnenor.commonutils.util.location;

public class LocationRestrictionInfo {
    boolean locationAvailable, isRestricted, bypassable, accepted;
    double closestLat;
    double closestLon;
    double currentLat;
    double currentLon;
    long requiredAccuracy;
    long currentAccuracy;
    long radius;
    long distance;

    /**
     * Unrestricted case: always accepted. Current coordinates and accuracy are copied only for a
     * non-null location and otherwise stay 0.
     */
    public LocationRestrictionInfo(final NCheckLocation location) {
        this.accepted = true;
        this.isRestricted = false;
        locationAvailable = (location != null);
        if (locationAvailable) {
            this.currentLat = location.getLatitude();
            this.currentLon = location.getLongitude();
            // The cast truncates toward zero, e.g. an accuracy of 12.9 becomes 12.
            this.currentAccuracy = (long) location.getAccuracy();
        }

    }

    /**
     * Restricted case with no position: never accepted, and every coordinate, distance and
     * accuracy field stays 0.
     */
    public LocationRestrictionInfo(boolean bypassable) {
        this.accepted = false;
        this.bypassable = bypassable;
        this.isRestricted = true;
        this.locationAvailable = false;
    }

    /**
     * Acceptance and all figures come from the caller. Only the current coordinates and accuracy
     * are read from the location, and only when it is non-null.
     */
    public LocationRestrictionInfo(boolean accepted, boolean bypassable, double closestLat, double closestLon, NCheckLocation location, long requiredAccuracy, long distance, long radius) {
        this.accepted = accepted;
        this.isRestricted = true;
        this.bypassable = bypassable;
        this.closestLat = closestLat;
        this.closestLon = closestLon;
        this.locationAvailable = (location != null);
        this.requiredAccuracy = requiredAccuracy;
        this.distance = distance;
        this.radius = radius;
        if (locationAvailable) {
            this.currentLat = location.getLatitude();
            this.currentLon = location.getLongitude();
            this.currentAccuracy = (long) location.getAccuracy();
        }

    }

    public long getCurrentAccuracy() {
        return currentAccuracy;
    }

    public long getDistance() {
        return distance;
    }

    public long getRadius() {
        return radius;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isBypassable() {
        return bypassable;
    }

    public boolean isLocationAvailable() {
        return locationAvailable;
    }

    public boolean isRestricted() {
        return isRestricted;
    }


}
